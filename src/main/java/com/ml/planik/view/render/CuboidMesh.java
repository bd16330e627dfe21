/*
 * Emits the triangles of a box whose sizes and face flags are kept per stack depth, while corner
 * offsets and face data are single copies shared by all depths. Setters write the slot at the
 * current depth, and push copies the sizes from the slot below into the new one. render reads the
 * current slot and builds each visible face from half-sizes plus corner offsets. It hands the
 * vertices to the inherited renderFaces, or to renderTriangle for the shaped y+ strip. The members
 * after the draw method only forward other names to these.
 */
package com.ml.planik.view.render;

import com.ml.planik.view.render.SceneBuilder.Mesh;
import com.ml.planik.view.render.RenderContext.DrawState;

import java.util.Arrays;

/**
 * Draws a box centred on the origin, with half-sizes from sizeX, sizeY and sizeZ, and each of its
 * eight corners can be moved by an offset. The vertexX, vertexY and vertexZ arrays carry the
 * coordinates of the three vertices of the triangle being emitted. flags and packedColors share
 * face indices: 0 is z+, 1 is z-, 2 is xmin, 3 is xmax, 4 is y+ and 5 is y-.
 */
public class CuboidMesh extends DrawState {

    // corner offsets: xmin,ymin,zmax; xmax,ymin,zmax; xmin,ymax,zmax; xmax,ymax,zmax;
    // xmin,ymin,zmin; xmax,ymin,zmin; xmin,ymax,zmin; xmax,ymax,zmin
    private final float[] xs = new float[8];

    /**
     * Bit 0 of a corner index selects xmax, bit 1 selects ymax and bit 2 selects zmin, so index 5
     * is xmax, ymin, zmin. render adds each offset to the half-size position of that corner, so
     * these are displacements, not absolute coordinates.
     */
    private final float[] ys = new float[8];

    private final float[] zs = new float[8];

    /**
     * Depth dependent.
     */
    protected double[] sizeX = new double[2];

    /**
     * Depth dependent.
     */
    protected double[] sizeY = new double[2];

    /**
     * Depth dependent.
     */
    protected double[] sizeZ = new double[2];

    /**
     * Optional data to control how a face is rendered.
     * <p>
     * If array for a face is present, then it contains groups of four values: u, v coordinates followed by two codes
     * that select which neighbouring normals are used. Depending on this, the face is rendered with multiple triangles.
     */
    private final float[][] faceData = new float[6][];

    CuboidMesh(Mesh targetA, Mesh targetB, Lighting lighting) {
        super(targetA, targetB, 6, lighting);
        // Starts with zero sizes, no offsets and no face data at the starting depth.
        reset();
    }

    /**
     * Returns true also for an empty array. render uses it to tell a zero size that no offset can
     * open up from one that offsets still give an extent.
     */
    private boolean allZero(float[] values) {
        for (float f : values) {
            if (f != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes only the slot at the current depth; the other slot keeps its value until push copies
     * over it.
     */
    public void setSizeX(double sizeX) {
        this.sizeX[depth] = sizeX;
    }

    /**
     * index must be 0 to 7 in the corner order described above xs. The values are narrowed to
     * float and are shared by every depth.
     */
    public void setCorner(double x, double y, double z, int index) {
        xs[index] = (float) x;
        ys[index] = (float) y;
        zs[index] = (float) z;
    }

    /**
     * face uses the flags indices, but render reads only face 4 (y+). The array is stored by
     * reference, so later changes to it show up in the next render.
     */
    public void setFaceData(int face, float[] data) {
        faceData[face] = data;
    }

    public void render(MatrixStack transform) {
        float[] modelMatrix = transform.currentMatrix();
        boolean mirrored = transform.isMirrored();
        // Half-sizes: with sizeX 4, a corner without an offset sits at x = -2 or x = +2.
        float length = (float) sizeX[depth] / 2;
        float width = (float) sizeY[depth] / 2;
        float height = (float) sizeZ[depth] / 2;

        // skip when a size is 0 and no corner offsets are set
        if ((length <= 0 && allZero(xs)) || (width <= 0 && allZero(ys)) || (height <= 0 && allZero(zs))) {
            // Any one degenerate axis is enough to return. For example, sizeZ 0 with every zs zero
            // draws nothing, even when sizeX and sizeY are positive.
            return;
        }

        // z+ side
        if (flags[depth][0]) {
            // Each face selects its own packed color before its triangles are sent. The first
            // vertex is corner 3 plus its offset, and every vertex below follows the same pattern
            // of offset plus signed half-size.
            setTargetIndex(packedColors[depth][0]);
            vertexX[depth][0] = xs[3] + length;
            vertexY[depth][0] = ys[3] + width;
            vertexZ[depth][0] = zs[3] + height;

            vertexX[depth][1] = xs[0] - length;
            vertexY[depth][1] = ys[0] - width;
            vertexZ[depth][1] = zs[0] + height;

            vertexX[depth][2] = xs[1] + length;
            vertexY[depth][2] = ys[1] - width;
            vertexZ[depth][2] = zs[1] + height;

            // The face is split along the diagonal from corner 3 to corner 0. With corner offsets
            // the four corners need not be coplanar, so the diagonal chosen decides how the face
            // bends. The second call gets the inverse of what the first call returned.
            boolean firstDrawn = renderFaces(modelMatrix, true, mirrored);

            vertexX[depth][0] = xs[0] - length;
            vertexY[depth][0] = ys[0] - width;
            vertexZ[depth][0] = zs[0] + height;

            vertexX[depth][1] = xs[3] + length;
            vertexY[depth][1] = ys[3] + width;
            vertexZ[depth][1] = zs[3] + height;

            vertexX[depth][2] = xs[2] - length;
            vertexY[depth][2] = ys[2] + width;
            vertexZ[depth][2] = zs[2] + height;

            renderFaces(modelMatrix, !firstDrawn, mirrored);
        }

        // z- side
        if (flags[depth][1]) {
            setTargetIndex(packedColors[depth][1]);

            vertexX[depth][0] = xs[6] - length;
            vertexY[depth][0] = ys[6] + width;
            vertexZ[depth][0] = zs[6] - height;

            vertexX[depth][1] = xs[5] + length;
            vertexY[depth][1] = ys[5] - width;
            vertexZ[depth][1] = zs[5] - height;

            vertexX[depth][2] = xs[4] - length;
            vertexY[depth][2] = ys[4] - width;
            vertexZ[depth][2] = zs[4] - height;

            // The z- face is split along the diagonal from corner 6 to corner 5.
            boolean firstDrawn = renderFaces(modelMatrix, true, mirrored);

            vertexX[depth][0] = xs[5] + length;
            vertexY[depth][0] = ys[5] - width;
            vertexZ[depth][0] = zs[5] - height;

            vertexX[depth][1] = xs[6] - length;
            vertexY[depth][1] = ys[6] + width;
            vertexZ[depth][1] = zs[6] - height;

            vertexX[depth][2] = xs[7] + length;
            vertexY[depth][2] = ys[7] + width;
            vertexZ[depth][2] = zs[7] - height;

            renderFaces(modelMatrix, !firstDrawn, mirrored);
        }

        // x- side
        if (flags[depth][2]) {
            setTargetIndex(packedColors[depth][2]);

            vertexX[depth][0] = xs[2] - length;
            vertexY[depth][0] = ys[2] + width;
            vertexZ[depth][0] = zs[2] + height;

            vertexX[depth][1] = xs[4] - length;
            vertexY[depth][1] = ys[4] - width;
            vertexZ[depth][1] = zs[4] - height;

            vertexX[depth][2] = xs[0] - length;
            vertexY[depth][2] = ys[0] - width;
            vertexZ[depth][2] = zs[0] + height;

            // The x- face is split along the diagonal from corner 2 to corner 4.
            boolean firstDrawn = renderFaces(modelMatrix, true, mirrored);

            vertexX[depth][0] = xs[4] - length;
            vertexY[depth][0] = ys[4] - width;
            vertexZ[depth][0] = zs[4] - height;

            vertexX[depth][1] = xs[2] - length;
            vertexY[depth][1] = ys[2] + width;
            vertexZ[depth][1] = zs[2] + height;

            vertexX[depth][2] = xs[6] - length;
            vertexY[depth][2] = ys[6] + width;
            vertexZ[depth][2] = zs[6] - height;

            renderFaces(modelMatrix, !firstDrawn, mirrored);
        }

        // x+ side
        if (flags[depth][3]) {
            setTargetIndex(packedColors[depth][3]);

            vertexX[depth][0] = xs[7] + length;
            vertexY[depth][0] = ys[7] + width;
            vertexZ[depth][0] = zs[7] - height;

            vertexX[depth][1] = xs[1] + length;
            vertexY[depth][1] = ys[1] - width;
            vertexZ[depth][1] = zs[1] + height;

            vertexX[depth][2] = xs[5] + length;
            vertexY[depth][2] = ys[5] - width;
            vertexZ[depth][2] = zs[5] - height;

            // The x+ face is split along the diagonal from corner 7 to corner 1.
            boolean firstDrawn = renderFaces(modelMatrix, true, mirrored);

            vertexX[depth][0] = xs[1] + length;
            vertexY[depth][0] = ys[1] - width;
            vertexZ[depth][0] = zs[1] + height;

            vertexX[depth][1] = xs[7] + length;
            vertexY[depth][1] = ys[7] + width;
            vertexZ[depth][1] = zs[7] - height;

            vertexX[depth][2] = xs[3] + length;
            vertexY[depth][2] = ys[3] + width;
            vertexZ[depth][2] = zs[3] + height;

            renderFaces(modelMatrix, !firstDrawn, mirrored);
        }

        // y+ side
        if (flags[depth][4]) {
            setTargetIndex(packedColors[depth][4]);
            // Without faceData this is a flat quad split along the diagonal from corner 7 to
            // corner 2. With faceData the face becomes a strip of quads across x whose profile
            // follows the u, v pairs.
            if (faceData[4] == null) {
                vertexX[depth][0] = xs[7] + length;
                vertexY[depth][0] = ys[7] + width;
                vertexZ[depth][0] = zs[7] - height;

                vertexX[depth][1] = xs[2] - length;
                vertexY[depth][1] = ys[2] + width;
                vertexZ[depth][1] = zs[2] + height;

                vertexX[depth][2] = xs[3] + length;
                vertexY[depth][2] = ys[3] + width;
                vertexZ[depth][2] = zs[3] + height;

                boolean firstDrawn = renderFaces(modelMatrix, true, mirrored);

                vertexX[depth][0] = xs[2] - length;
                vertexY[depth][0] = ys[2] + width;
                vertexZ[depth][0] = zs[2] + height;

                vertexX[depth][1] = xs[7] + length;
                vertexY[depth][1] = ys[7] + width;
                vertexZ[depth][1] = zs[7] - height;

                vertexX[depth][2] = xs[6] - length;
                vertexY[depth][2] = ys[6] + width;
                vertexZ[depth][2] = zs[6] - height;

                renderFaces(modelMatrix, !firstDrawn, mirrored);
            } else {
                float[] split = faceData[4];
                // The length of split should be a multiple of four, and at least two groups are
                // needed before any triangle is emitted. With a single group, neither loop below
                // runs.
                int splits = split.length / 4;
                // two vertices (x, y, z) per split
                float[] ta = new float[splits * 6];
                // one normal per segment between two splits
                float[] normalsWd = new float[(splits - 1) * 3];
                int dptr = 0;
                int i = 0;
                while (i < split.length) {
                    float u = split[i++];
                    float v = split[i++];
                    // skip the two normal codes
                    i += 2;
                    // points on the y+ edges
                    float dx = u * 2 - 1;
                    float n1x = length * dx + xs[2] * (1 - u) + xs[3] * u;
                    float n1y = width + ys[2] * (1 - u) + ys[3] * u;
                    float n1z = height + zs[2] * (1 - u) + zs[3] * u;
                    float n2x = length * dx + xs[6] * (1 - u) + xs[7] * u;
                    float n2y = width + ys[6] * (1 - u) + ys[7] * u;
                    float n2z = -height + zs[6] * (1 - u) + zs[7] * u;

                    // points on the y- edges
                    float m1x = length * dx + xs[0] * (1 - u) + xs[1] * u;
                    float m1y = -width + ys[0] * (1 - u) + ys[1] * u;
                    float m1z = height + zs[0] * (1 - u) + zs[1] * u;
                    float m2x = length * dx + xs[4] * (1 - u) + xs[5] * u;
                    float m2y = -width + ys[4] * (1 - u) + ys[5] * u;
                    float m2z = -height + zs[4] * (1 - u) + zs[5] * u;
                    // v blends from the y- edge at 0 to the y+ edge at 1. With u 0, v 1 and no
                    // offsets the first point is (-length, width, height), which is corner 2. Each
                    // split stores its z+ point, then its z- point.
                    ta[dptr++] = m1x * (1 - v) + n1x * v;
                    ta[dptr++] = m1y * (1 - v) + n1y * v;
                    ta[dptr++] = m1z * (1 - v) + n1z * v;
                    ta[dptr++] = m2x * (1 - v) + n2x * v;
                    ta[dptr++] = m2y * (1 - v) + n2y * v;
                    ta[dptr++] = m2z * (1 - v) + n2z * v;
                }
                // create normals from triangles
                int pp = 0;
                // side: 6 values x,y,z for vertex 0 and 1
                for (int p = 6; p < ta.length; p += 6) {
                    float backx = ta[p + 3];
                    float backy = ta[p + 4];
                    float backz = ta[p + 5];
                    float frontx = ta[p - 6];
                    float fronty = ta[p - 5];
                    float frontz = ta[p - 4];
                    float leftx = ta[p];
                    float lefty = ta[p + 1];
                    float leftz = ta[p + 2];
                    float[] cn = lighting.computeNormal(backx, backy, backz, frontx, fronty, frontz,
                            leftx, lefty, leftz, modelMatrix);
                    normalsWd[pp++] = -cn[0];
                    normalsWd[pp++] = -cn[1];
                    normalsWd[pp++] = -cn[2];
                }

                // the codes pick the segment normal: -1 previous, 1 next, -2 / 2 averaged with it, else own
                int codeIndex = 6;
                // prevCode is the fourth value of the group at the segment's start and nextCode is
                // the third value of the group at its end, so the first segment reads split[3] and
                // split[6]. Codes -1 and -2 read the previous segment and need one to exist; codes
                // 1 and 2 read the next segment and likewise need it.
                int dptr2 = 0;
                for (int tptr = 6; tptr < ta.length; tptr += 6, codeIndex += 4, dptr2 += 3) {
                    int prevCode = (int) split[codeIndex - 3];
                    float prevX, prevY, prevZ;
                    if (prevCode == -2) {
                        prevX = (normalsWd[dptr2 - 3] + normalsWd[dptr2]) / 2;
                        prevY = (normalsWd[dptr2 - 2] + normalsWd[dptr2 + 1]) / 2;
                        prevZ = (normalsWd[dptr2 - 1] + normalsWd[dptr2 + 2]) / 2;
                    } else if (prevCode == -1) {
                        prevX = normalsWd[dptr2 - 3];
                        prevY = normalsWd[dptr2 - 2];
                        prevZ = normalsWd[dptr2 - 1];
                    } else if (prevCode == 1) {
                        prevX = normalsWd[dptr2 + 3];
                        prevY = normalsWd[dptr2 + 4];
                        prevZ = normalsWd[dptr2 + 5];
                    } else if (prevCode == 2) {
                        prevX = (normalsWd[dptr2 + 3] + normalsWd[dptr2]) / 2;
                        prevY = (normalsWd[dptr2 + 4] + normalsWd[dptr2 + 1]) / 2;
                        prevZ = (normalsWd[dptr2 + 5] + normalsWd[dptr2 + 2]) / 2;
                    } else {
                        prevX = normalsWd[dptr2];
                        prevY = normalsWd[dptr2 + 1];
                        prevZ = normalsWd[dptr2 + 2];
                    }
                    // If a group carries 2 then -2, both segments meeting at it get the same
                    // averaged normal, so the shading runs smoothly across that edge. A code of 0
                    // keeps each segment's own normal and leaves a visible crease.
                    int nextCode = (int) split[codeIndex];
                    float nextX, nextY, nextZ;
                    if (nextCode == -2) {
                        nextX = (normalsWd[dptr2 - 3] + normalsWd[dptr2]) / 2;
                        nextY = (normalsWd[dptr2 - 2] + normalsWd[dptr2 + 1]) / 2;
                        nextZ = (normalsWd[dptr2 - 1] + normalsWd[dptr2 + 2]) / 2;
                    } else if (nextCode == -1) {
                        nextX = normalsWd[dptr2 - 3];
                        nextY = normalsWd[dptr2 - 2];
                        nextZ = normalsWd[dptr2 - 1];
                    } else if (nextCode == 1) {
                        nextX = normalsWd[dptr2 + 3];
                        nextY = normalsWd[dptr2 + 4];
                        nextZ = normalsWd[dptr2 + 5];
                    } else if (nextCode == 2) {
                        nextX = (normalsWd[dptr2 + 3] + normalsWd[dptr2]) / 2;
                        nextY = (normalsWd[dptr2 + 4] + normalsWd[dptr2 + 1]) / 2;
                        nextZ = (normalsWd[dptr2 + 5] + normalsWd[dptr2 + 2]) / 2;
                    } else {
                        nextX = normalsWd[dptr2];
                        nextY = normalsWd[dptr2 + 1];
                        nextZ = normalsWd[dptr2 + 2];
                    }

                    // Vertices at split k-1 get the start normal and those at split k get the end
                    // normal. The quad between them is cut along the diagonal from the z- point of
                    // split k to the z+ point of split k-1.
                    vertexX[depth][0] = ta[tptr + 3];
                    vertexY[depth][0] = ta[tptr + 4];
                    vertexZ[depth][0] = ta[tptr + 5];
                    normalX[depth][0] = nextX;
                    normalY[depth][0] = nextY;
                    normalZ[depth][0] = nextZ;

                    vertexX[depth][1] = ta[tptr - 6];
                    vertexY[depth][1] = ta[tptr - 5];
                    vertexZ[depth][1] = ta[tptr - 4];
                    normalX[depth][1] = prevX;
                    normalY[depth][1] = prevY;
                    normalZ[depth][1] = prevZ;

                    vertexX[depth][2] = ta[tptr];
                    vertexY[depth][2] = ta[tptr + 1];
                    vertexZ[depth][2] = ta[tptr + 2];
                    normalX[depth][2] = nextX;
                    normalY[depth][2] = nextY;
                    normalZ[depth][2] = nextZ;

                    // Unlike the flat faces, this path supplies its own normals in normalX,
                    // normalY and normalZ before each triangle.
                    renderTriangle(modelMatrix, mirrored, false,
                            false);

                    vertexX[depth][0] = ta[tptr - 6];
                    vertexY[depth][0] = ta[tptr - 5];
                    vertexZ[depth][0] = ta[tptr - 4];
                    normalX[depth][0] = prevX;
                    normalY[depth][0] = prevY;
                    normalZ[depth][0] = prevZ;

                    vertexX[depth][1] = ta[tptr + 3];
                    vertexY[depth][1] = ta[tptr + 4];
                    vertexZ[depth][1] = ta[tptr + 5];
                    normalX[depth][1] = nextX;
                    normalY[depth][1] = nextY;
                    normalZ[depth][1] = nextZ;

                    vertexX[depth][2] = ta[tptr - 3];
                    vertexY[depth][2] = ta[tptr - 2];
                    vertexZ[depth][2] = ta[tptr - 1];
                    normalX[depth][2] = prevX;
                    normalY[depth][2] = prevY;
                    normalZ[depth][2] = prevZ;

                    renderTriangle(modelMatrix, mirrored, false,
                            false);
                }
            }
        }

        // y- side
        if (flags[depth][5]) {
            setTargetIndex(packedColors[depth][5]);

            vertexX[depth][0] = xs[1] + length;
            vertexY[depth][0] = ys[1] - width;
            vertexZ[depth][0] = zs[1] + height;

            vertexX[depth][1] = xs[4] - length;
            vertexY[depth][1] = ys[4] - width;
            vertexZ[depth][1] = zs[4] - height;

            vertexX[depth][2] = xs[5] + length;
            vertexY[depth][2] = ys[5] - width;
            vertexZ[depth][2] = zs[5] - height;

            boolean firstDrawn = renderFaces(modelMatrix, true, mirrored);

            vertexX[depth][0] = xs[4] - length;
            vertexY[depth][0] = ys[4] - width;
            vertexZ[depth][0] = zs[4] - height;

            vertexX[depth][1] = xs[1] + length;
            vertexY[depth][1] = ys[1] - width;
            vertexZ[depth][1] = zs[1] + height;

            vertexX[depth][2] = xs[0] - length;
            vertexY[depth][2] = ys[0] - width;
            vertexZ[depth][2] = zs[0] + height;

            renderFaces(modelMatrix, !firstDrawn, mirrored);
        }
    }

    /**
     * front sets both z faces, back sets both y faces and right sets both x faces, all at the
     * current depth.
     */
    public void setSideVisibility(boolean front, boolean back, boolean right) {
        flags[depth][0] = flags[depth][1] = front;
        flags[depth][4] = flags[depth][5] = back;
        flags[depth][2] = flags[depth][3] = right;
    }

    /**
     * Each argument writes one face slot at the current depth, in the index order used by flags.
     */
    public void setFaceVisibility(boolean positiveZ, boolean negativeZ, boolean positiveY, boolean negativeY, boolean positiveX, boolean negativeX) {
        flags[depth][0] = positiveZ;
        flags[depth][1] = negativeZ;
        flags[depth][4] = positiveY;
        flags[depth][5] = negativeY;
        flags[depth][2] = positiveX;
        flags[depth][3] = negativeX;
    }

    // true if any corner offset is set
    protected boolean hasExtent() {
        for (int i = 0; i < xs.length; i++) {
            if (xs[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < ys.length; i++) {
            if (ys[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < zs.length; i++) {
            if (zs[i] != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        clearCorners();
        sizeX[depth] = sizeY[depth] = sizeZ[depth] = 0;
        Arrays.fill(faceData, null);
    }

    public void setSizeY(double sizeY) {
        this.sizeY[depth] = sizeY;
    }

    /**
     * resetCorners has the same effect.
     */
    public void clearCorners() {
        Arrays.fill(xs, 0);
        Arrays.fill(ys, 0);
        Arrays.fill(zs, 0);
    }

    public void setSizeZ(double sizeZ) {
        this.sizeZ[depth] = sizeZ;
    }

    @Override
    public double getSpanX() {
        return sizeX[depth];
    }

    /**
     * Needs a depth of at least 1. It reads the slot below the current one, which is the slot push
     * copied from.
     */
    public double getPreviousSizeY() {
        return sizeY[depth - 1];
    }

    @Override
    public double getSpanY() {
        return sizeY[depth];
    }

    @Override
    public double getSpanZ() {
        return sizeZ[depth];
    }

    public void resetCorners() {
        Arrays.fill(xs, 0);
        Arrays.fill(ys, 0);
        Arrays.fill(zs, 0);
    }

    @Override
    public void push() {
        // super.push must run first, because the copies read depth - 1. With two slots, depth here
        // can only be 1.
        super.push();
        sizeX[depth] = sizeX[depth - 1];
        sizeY[depth] = sizeY[depth - 1];
        sizeZ[depth] = sizeZ[depth - 1];
    }

    // The names below are the ones the symbol classes use for the members above.

    public void draw(MatrixStack transform) {
        // draw, drawTo, addBox, build, setTransform and setTarget each emit the whole box, so
        // calling two of them in a row draws it twice.
        render(transform);
    }

    public void drawTo(MatrixStack transform) {
        render(transform);
    }

    public void addBox(MatrixStack transform) {
        render(transform);
    }

    public void build(MatrixStack transform) {
        render(transform);
    }

    public void setTransform(MatrixStack transform) {
        render(transform);
    }

    public void setFaces(boolean positiveZ, boolean negativeZ, boolean positiveY, boolean negativeY, boolean positiveX, boolean negativeX) {
        setFaceVisibility(positiveZ, negativeZ, positiveY, negativeY, positiveX, negativeX);
    }

    /**
     * setWidth, setHeight and setDepth map to the x, y and z sizes respectively.
     */
    public void setWidth(double width) {
        setSizeX(width);
    }

    public void setHeight(double height) {
        setSizeY(height);
    }

    /**
     * The parameter hides the inherited depth field only inside this method; setSizeZ still writes
     * the slot at the current stack depth.
     */
    public void setDepth(double depth) {
        setSizeZ(depth);
    }

    public void setSpanX(double span) {
        setSizeX(span);
    }

    public void setSpanY(double span) {
        setSizeY(span);
    }

    public void setSpanZ(double span) {
        setSizeZ(span);
    }

    public double getSizeZ() {
        return getSpanZ();
    }

    public double getSizeX() {
        return getSpanX();
    }

    /**
     * Along x, as setSizeX.
     */
    public void setLength(double length) {
        setSizeX(length);
    }

    /**
     * Along z, as setSizeZ.
     */
    public void setThickness(double thickness) {
        setSizeZ(thickness);
    }

    public void setHalfWidth(double halfWidth) {
        // Doubles the given half-size: 1.5 stores sizeX 3, so render puts the x faces at ±1.5.
        setSizeX(halfWidth * 2);
    }

    public void setHalfHeight(double halfHeight) {
        setSizeY(halfHeight * 2);
    }

    /**
     * Moves corner index by x, y, z, as setCorner.
     */
    public void moveVertex(double x, double y, double z, int index) {
        setCorner(x, y, z, index);
    }

    /**
     * Renders at the given transform, as render.
     */
    public void setTarget(MatrixStack transform) {
        render(transform);
    }

    public void setVisible(boolean front, boolean back, boolean right) {
        setSideVisibility(front, back, right);
    }
}
