/*
 * Groups the draw states that emit triangles for the scene (CuboidMesh, CuboidWithOpenings,
 * Cylinder, WallMesh, WallShape and FloorMesh). All of them share one Lighting and write to the
 * same primary and secondary meshes passed to the constructor. DrawState holds the state every
 * renderer uses: colors, face flags, the winding swap and the three corners of the triangle about
 * to be emitted. That state is kept on two levels, so push and pop can save and restore one copy.
 * Renderers fill the corner arrays and then call renderTriangle or renderFaces, which skip
 * degenerate triangles and hand the vertices to Lighting.
 */
package com.ml.planik.view.render;

import java.util.Arrays;

public class RenderContext {

    /**
     * Per-shape drawing state with two levels (index 0 and 1) so push can save one copy. vertexX,
     * vertexY and vertexZ hold the three corner coordinates (as WallMesh.build fills them),
     * and normalX, normalY, normalZ hold their normals.
     */
    public abstract static class DrawState {
        /**
         * One int row per level, each holding slotCount packed 0xRRGGBB colors; setColor and
         * fillColor overwrite every slot of the current level, setColorAt just one.
         */
        protected final int[][] packedColors;
        protected final float[][] vertexX;
        protected final float[][] vertexY;
        protected final float[][] vertexZ;
        protected final float[][] normalX;
        protected final float[][] normalY;
        protected final float[][] normalZ;
        protected final Lighting lighting;
        /**
         * Per level; when true, corners 0 and 1 are emitted in swapped order, which flips the
         * triangle's winding.
         */
        protected final boolean[] swap;
        protected SceneBuilder.Mesh primary;
        protected SceneBuilder.Mesh secondary;
        protected final boolean[][] flags;

        /**
         * Current level, 0 or 1; every setter and render call reads and writes only row depth of
         * the arrays above.
         */
        protected int depth;

        /**
         * slotCount sizes the color and flag rows, while the corner and normal rows always have
         * three entries per level.
         */
        DrawState(SceneBuilder.Mesh primary, SceneBuilder.Mesh secondary, int slotCount, Lighting lighting) {
            vertexX = new float[2][3];
            vertexY = new float[2][3];
            vertexZ = new float[2][3];
            normalX = new float[2][3];
            normalY = new float[2][3];
            normalZ = new float[2][3];
            swap = new boolean[2];
            this.primary = primary;
            this.secondary = secondary;
            packedColors = new int[2][slotCount];
            flags = new boolean[2][slotCount];
            this.lighting = lighting;
        }

        /**
         * Converts a 0..1 channel to 0..255 by truncation and shifts it into its byte; r=0.5 gives
         * 127, and shift 16 yields 0x7F0000. Values above 1 spill into the neighbouring byte.
         */
        protected int unpack(float r, int shift) {
            return ((int) (r * 255)) << shift;
        }

        /**
         * Example: (1, 0.5, 0) packs to 255<<16 | 127<<8 | 0 = 0xFF7F00, which then fills every
         * slot of the current level.
         */
        public void setColor(float r, float g, float b) {
            fillColor(unpack(r, 16) | unpack(g, 8) | unpack(b, 0));
        }

        /**
         * Same as fillColor.
         */
        public void setColor(int color) {
            fillColor(color);
        }

        public void fillColor(int color) {
            Arrays.fill(packedColors[depth], color);
        }

        /**
         * at must be below the slotCount given to the constructor, or the array access throws.
         */
        public void setColorAt(int color, int at) {
            packedColors[depth][at] = color;
        }

        /**
         * The mesh triangles go to: 0 is the primary one (the scene's fill mesh), 1 the secondary
         * one (its glass mesh).
         */
        public SceneBuilder.Mesh getTarget(int which) {
            return which == 0 ? primary : secondary;
        }

        /**
         * Replaces only the primary mesh; the secondary stays as given to the constructor.
         */
        public void setTarget(SceneBuilder.Mesh primary) {
            this.primary = primary;
        }

        /**
         * Sets the winding swap for the current level only; after a push, pop brings back the
         * saved value.
         */
        public void setEnabled(boolean enabled) {
            swap[depth] = enabled;
        }

        public void setFlag(boolean v, int at) {
            flags[depth][at] = v;
        }

        /**
         * Same as setFlag, under the name the symbol classes use.
         */
        public void setFaceVisible(boolean v, int at) {
            setFlag(v, at);
        }

        /**
         * Same as setEnabled, under the name the symbol classes use.
         */
        public void setFillEnabled(boolean enabled) {
            setEnabled(enabled);
        }

        /**
         * Whether two of the three current points coincide
         */
        protected boolean isDegenerate() {
            // Uses exact float equality, so nearly coincident corners still count as a real
            // triangle.
            if ((vertexX[depth][0] == vertexX[depth][1]) && (vertexY[depth][0] == vertexY[depth][1]) && (vertexZ[depth][0] == vertexZ[depth][1])) {
                return true;
            }
            if ((vertexX[depth][0] == vertexX[depth][2]) && (vertexY[depth][0] == vertexY[depth][2]) && (vertexZ[depth][0] == vertexZ[depth][2])) {
                return true;
            }
            if ((vertexX[depth][1] == vertexX[depth][2]) && (vertexY[depth][1] == vertexY[depth][2]) && (vertexZ[depth][1] == vertexZ[depth][2])) {
                return true;
            }
            return false;
        }

        /**
         * Renders a triangle according to current state
         */
        protected void renderTriangle(float[] matrix, boolean reverse, boolean firstNormal, boolean useSecondary) {
            // Nothing is emitted for a degenerate triangle; otherwise all three vertices go to the
            // secondary mesh when useSecondary is set, else to the primary.
            if (isDegenerate()) {
                return;
            }
            // When swap XOR reverse is true, the first two emitted corners are 1 then 0, otherwise
            // 0 then 1; corner 2 always comes last. Setting either flag flips the winding, and
            // setting both cancels out. Normals are picked the same way from swap XOR firstNormal,
            // independently of the positions.
            boolean posFirst = swap[depth] ^ reverse;
            boolean posSecond = !(swap[depth] ^ reverse);
            boolean normFirst = swap[depth] ^ firstNormal;
            boolean normSecond = !(swap[depth] ^ firstNormal);
            // first
            lighting.addVertex(vertexX[depth][posFirst ? 1 : 0], vertexY[depth][posFirst ? 1 : 0], vertexZ[depth][posFirst ? 1 : 0],
                    normalX[depth][normFirst ? 1 : 0], normalY[depth][normFirst ? 1 : 0], normalZ[depth][normFirst ? 1 : 0], useSecondary ? secondary : primary, matrix);
            // second
            lighting.addVertex(vertexX[depth][posSecond ? 1 : 0], vertexY[depth][posSecond ? 1 : 0], vertexZ[depth][posSecond ? 1 : 0],
                    normalX[depth][normSecond ? 1 : 0], normalY[depth][normSecond ? 1 : 0], normalZ[depth][normSecond ? 1 : 0], useSecondary ? secondary : primary, matrix);
            // third
            lighting.addVertex(vertexX[depth][2], vertexY[depth][2], vertexZ[depth][2],
                    normalX[depth][2], normalY[depth][2], normalZ[depth][2], useSecondary ? secondary : primary, matrix);
        }

        /**
         * Renders a triangle according to current state, optionally preceded by its face normal
         */
        protected boolean renderFaces(float[] matrix, boolean withNormal, boolean reverse) {
            // Returns false and emits nothing for a degenerate triangle.
            if (isDegenerate()) {
                return false;
            }
            if (withNormal) {
                // The face normal orders its corners by swap alone, not reverse, and is written to
                // the primary mesh ahead of the three positions.
                int order[] = new int[]{swap[depth] ? 1 : 0, swap[depth] ? 0 : 1, 2};
                primary.addVertex3(lighting.computeNormal(vertexX[depth][order[0]], vertexY[depth][order[0]], vertexZ[depth][order[0]],
                        vertexX[depth][order[1]], vertexY[depth][order[1]], vertexZ[depth][order[1]],
                        vertexX[depth][order[2]], vertexY[depth][order[2]], vertexZ[depth][order[2]], matrix));
            }
            // first
            boolean first = swap[depth] ^ reverse;
            // Positions follow the same swap XOR reverse order as renderTriangle and always go to
            // the primary mesh.
            boolean second = !(swap[depth] ^ reverse);
            lighting.addPosition(vertexX[depth][first ? 1 : 0], vertexY[depth][first ? 1 : 0], vertexZ[depth][first ? 1 : 0], primary, matrix);
            // second
            lighting.addPosition(vertexX[depth][second ? 1 : 0], vertexY[depth][second ? 1 : 0], vertexZ[depth][second ? 1 : 0], primary, matrix);
            // third
            lighting.addPosition(vertexX[depth][2], vertexY[depth][2], vertexZ[depth][2], primary, matrix);
            return true;
        }

        /**
         * Only the current level is cleared, and the coordinate arrays are left as they were. Slot
         * packedColors become 0 and flags become true.
         */
        public void reset() {
            // swap returns to false, restoring the plain 0-1-2 corner order.
            swap[depth] = false;
            Arrays.fill(packedColors[depth], 0);
            Arrays.fill(flags[depth], true);
        }

        protected void setTargetIndex(int v) {
            // -1 means keep whatever index the meshes already have; any other value is applied to
            // both meshes.
            if (v != -1) {
                primary.setIndex(v);
                secondary.setIndex(v);
            }
        }

        public abstract double getSpanX();

        public abstract double getSpanY();

        public abstract double getSpanZ();

        /**
         * Copies every per-level array from level 0 to level 1, so changes made after push can be
         * undone by pop. Only two levels exist, so pushing while already at level 1 indexes past
         * the arrays and throws.
         */
        public void push() {
            depth++;
            System.arraycopy(vertexX[depth - 1], 0, vertexX[depth], 0, vertexX[depth].length);
            System.arraycopy(vertexY[depth - 1], 0, vertexY[depth], 0, vertexY[depth].length);
            System.arraycopy(vertexZ[depth - 1], 0, vertexZ[depth], 0, vertexZ[depth].length);
            System.arraycopy(normalX[depth - 1], 0, normalX[depth], 0, normalX[depth].length);
            System.arraycopy(normalY[depth - 1], 0, normalY[depth], 0, normalY[depth].length);
            System.arraycopy(normalZ[depth - 1], 0, normalZ[depth], 0, normalZ[depth].length);
            System.arraycopy(packedColors[depth - 1], 0, packedColors[depth], 0, packedColors[depth].length);
            System.arraycopy(flags[depth - 1], 0, flags[depth], 0, flags[depth].length);
            swap[depth] = swap[depth - 1];
        }

        /**
         * Only steps back a level; level 1 keeps its values until the next push overwrites them.
         * Popping at level 0 makes depth -1, and the next array access throws.
         */
        public void pop() {
            depth--;
        }
    }

    public final Lighting lighting = new Lighting();
    public final CuboidMesh baseStack;
    /**
     * The same box as baseStack, under the name the wall and door renderer uses.
     */
    public final CuboidMesh cuboid;
    /**
     * The parts of parsed symbols: meshB is baseStack, meshBC pathStack, meshC the cylinder edgeRenderer.
     */
    public final CuboidMesh meshB;
    public final Cylinder meshC;
    public final CuboidWithOpenings meshBC;
    public final CuboidWithOpenings pathStack;
    public final Cylinder edgeRenderer;
    public final WallMesh wallMesh;
    public final WallShape polygonRenderer;
    public final FloorMesh floorMesh;

    /**
     * Every state gets the same two meshes and lighting. Each alias field points at an object
     * created above, so state set through one name is seen through the other.
     */
    RenderContext(SceneBuilder.Mesh primary, SceneBuilder.Mesh secondary) {
        baseStack = new CuboidMesh(primary, secondary, lighting);
        cuboid = baseStack;
        pathStack = new CuboidWithOpenings(primary, secondary, lighting);
        edgeRenderer = new Cylinder(primary, secondary, lighting);
        wallMesh = new WallMesh(primary, secondary, lighting);
        polygonRenderer = new WallShape(primary, secondary, lighting);
        floorMesh = new FloorMesh(primary, secondary, lighting);
        meshB = baseStack;
        meshC = edgeRenderer;
        meshBC = pathStack;
    }

    /**
     * Resets the box, cylinder, box-with-openings and wall states; polygonRenderer and floorMesh
     * are not reset here, and each reset touches only its current level.
     */
    void resetAll() {
        baseStack.reset();
        edgeRenderer.reset();
        pathStack.reset();
        wallMesh.reset();
    }
}
