package com.ml.planik.view.render;

import java.util.Arrays;

public class RenderContext {

    /**
     * Per-shape drawing state with two levels (index 0 and 1) so push can save one copy. red,
     * green and blue hold the three corner coordinates (x, y, z, as WallMesh.build fills them),
     * and nX, nY, nZ hold their normals.
     */
    public abstract static class DrawState {
        protected final int[][] colors;
        protected final float[][] red;
        protected final float[][] green;
        protected final float[][] blue;
        protected final float[][] nX;
        protected final float[][] nY;
        protected final float[][] nZ;
        protected final Lighting lighting;
        protected final boolean[] swap;
        protected SceneBuilder.Mesh primary;
        protected SceneBuilder.Mesh secondary;
        protected final boolean[][] flags;

        protected int index;

        DrawState(SceneBuilder.Mesh primary, SceneBuilder.Mesh secondary, int slotCount, Lighting lighting) {
            red = new float[2][3];
            green = new float[2][3];
            blue = new float[2][3];
            nX = new float[2][3];
            nY = new float[2][3];
            nZ = new float[2][3];
            swap = new boolean[2];
            this.primary = primary;
            this.secondary = secondary;
            colors = new int[2][slotCount];
            flags = new boolean[2][slotCount];
            this.lighting = lighting;
        }

        /**
         * Expects r in 0..1 and truncates: setColor(1, 0.5f, 0) gives 255<<16 | 127<<8 | 0 =
         * 0xFF7F00. Values above 1 carry into the next channel's byte.
         */
        protected int unpack(float r, int shift) {
            return ((int) (r * 255)) << shift;
        }

        public void setColor(float r, float g, float b) {
            fillColor(unpack(r, 16) | unpack(g, 8) | unpack(b, 0));
        }

        public void fillColor(int color) {
            Arrays.fill(colors[index], color);
        }

        public void setColorAt(int color, int at) {
            colors[index][at] = color;
        }

        public void setTarget(SceneBuilder.Mesh primary) {
            this.primary = primary;
        }

        public void setEnabled(boolean enabled) {
            swap[index] = enabled;
        }

        public void setFlag(boolean v, int at) {
            flags[index][at] = v;
        }

        /**
         * Whether two of the three current points coincide
         */
        protected boolean isUniform() {
            if ((red[index][0] == red[index][1]) && (green[index][0] == green[index][1]) && (blue[index][0] == blue[index][1])) {
                return true;
            }
            if ((red[index][0] == red[index][2]) && (green[index][0] == green[index][2]) && (blue[index][0] == blue[index][2])) {
                return true;
            }
            if ((red[index][1] == red[index][2]) && (green[index][1] == green[index][2]) && (blue[index][1] == blue[index][2])) {
                return true;
            }
            return false;
        }

        /**
         * Renders a triangle according to current state
         */
        protected void renderTriangle(float[] matrix, boolean reverse, boolean firstNormal, boolean useSecondary) {
            // Degenerate triangles produce no vertices at all.
            if (isUniform()) {
                return;
            }
            // swap XOR reverse decides which of corners 0 and 1 goes first, which flips the
            // winding. Corner 2 is always last.
            boolean posFirst = swap[index] ^ reverse;
            boolean posSecond = !(swap[index] ^ reverse);
            // The normals are paired by their own flag, independent of the position order. So a
            // mirrored transform can reorder the positions and the normals separately.
            boolean normFirst = swap[index] ^ firstNormal;
            boolean normSecond = !(swap[index] ^ firstNormal);
            // first
            lighting.addVertex(red[index][posFirst ? 1 : 0], green[index][posFirst ? 1 : 0], blue[index][posFirst ? 1 : 0],
                    nX[index][normFirst ? 1 : 0], nY[index][normFirst ? 1 : 0], nZ[index][normFirst ? 1 : 0], useSecondary ? secondary : primary, matrix);
            // second
            lighting.addVertex(red[index][posSecond ? 1 : 0], green[index][posSecond ? 1 : 0], blue[index][posSecond ? 1 : 0],
                    nX[index][normSecond ? 1 : 0], nY[index][normSecond ? 1 : 0], nZ[index][normSecond ? 1 : 0], useSecondary ? secondary : primary, matrix);
            // third
            lighting.addVertex(red[index][2], green[index][2], blue[index][2],
                    nX[index][2], nY[index][2], nZ[index][2], useSecondary ? secondary : primary, matrix);
        }

        /**
         * Renders a triangle according to current state, optionally preceded by its face normal
         */
        protected boolean renderFaces(float[] matrix, boolean quad, boolean reverse) {
            // Returns false without emitting anything when two corners coincide.
            if (isUniform()) {
                return false;
            }
            if (quad) {
                // The face normal is taken in swap order only. reverse affects just the emitted
                // positions below.
                int order[] = new int[]{swap[index] ? 1 : 0, swap[index] ? 0 : 1, 2};
                primary.addVertex3(lighting.computeNormal(red[index][order[0]], green[index][order[0]], blue[index][order[0]],
                        red[index][order[1]], green[index][order[1]], blue[index][order[1]],
                        red[index][order[2]], green[index][order[2]], blue[index][order[2]], matrix));
            }
            // first
            boolean first = swap[index] ^ reverse;
            boolean second = !(swap[index] ^ reverse);
            lighting.addPosition(red[index][first ? 1 : 0], green[index][first ? 1 : 0], blue[index][first ? 1 : 0], primary, matrix);
            // second
            lighting.addPosition(red[index][second ? 1 : 0], green[index][second ? 1 : 0], blue[index][second ? 1 : 0], primary, matrix);
            // third
            lighting.addPosition(red[index][2], green[index][2], blue[index][2], primary, matrix);
            return true;
        }

        /**
         * Only the current level is cleared, and the coordinate arrays are left as they were. Slot
         * colors become 0 and flags become true.
         */
        public void reset() {
            swap[index] = false;
            Arrays.fill(colors[index], 0);
            Arrays.fill(flags[index], true);
        }

        /**
         * -1 leaves the material indices untouched. After reset the slot color is 0, so
         * setIndex(0) is called.
         */
        protected void releaseTargets(int v) {
            if (v != -1) {
                primary.setIndex(v);
                secondary.setIndex(v);
            }
        }

        public abstract double getSpanX();

        public abstract double getSpanY();

        public abstract double getSpanZ();

        /**
         * There are only two levels, so only one push may be outstanding; a second push runs past
         * the arrays. The new level starts as a full copy of the previous one.
         */
        public void push() {
            index++;
            System.arraycopy(red[index - 1], 0, red[index], 0, red[index].length);
            System.arraycopy(green[index - 1], 0, green[index], 0, green[index].length);
            System.arraycopy(blue[index - 1], 0, blue[index], 0, blue[index].length);
            System.arraycopy(nX[index - 1], 0, nX[index], 0, nX[index].length);
            System.arraycopy(nY[index - 1], 0, nY[index], 0, nY[index].length);
            System.arraycopy(nZ[index - 1], 0, nZ[index], 0, nZ[index].length);
            System.arraycopy(colors[index - 1], 0, colors[index], 0, colors[index].length);
            System.arraycopy(flags[index - 1], 0, flags[index], 0, flags[index].length);
            swap[index] = swap[index - 1];
        }

        /**
         * Nothing is copied back. Level 0 still holds what it had before push, so changes made
         * while pushed are dropped.
         */
        public void pop() {
            index--;
        }
    }

    public final Lighting lighting = new Lighting();
    public final CuboidMesh baseStack;
    public final CuboidWithOpenings pathStack;
    public final Cylinder edgeRenderer;
    public final WallMesh wallMesh;
    public final WallShape polygonRenderer;
    public final FloorMesh floorMesh;

    /**
     * Every renderer shares this context's Lighting and the same two materials.
     */
    RenderContext(SceneBuilder.Mesh primary, SceneBuilder.Mesh secondary) {
        baseStack = new CuboidMesh(primary, secondary, lighting);
        pathStack = new CuboidWithOpenings(primary, secondary, lighting);
        edgeRenderer = new Cylinder(primary, secondary, lighting);
        wallMesh = new WallMesh(primary, secondary, lighting);
        polygonRenderer = new WallShape(primary, secondary, lighting);
        floorMesh = new FloorMesh(primary, secondary, lighting);
    }

    /**
     * polygonRenderer and floorMesh are not reset here and keep their state.
     */
    void resetAll() {
        baseStack.reset();
        edgeRenderer.reset();
        pathStack.reset();
        wallMesh.reset();
    }
}
