/*
 * Builds a flat width-by-depth rectangle centered in the local x-y plane at z 0 and writes it,
 * transformed by the stack's current matrix, into the secondary mesh. It emits the rectangle twice
 * as two triangles with opposite winding, and before each facing it adds one normal computed from
 * that facing's first triangle, so the rectangle shows from both sides.
 */
package com.ml.planik.view.render;

/**
 * Flat two-sided rectangle spanning width by depth.
 */
class WallShape extends RenderContext.DrawState {
    private double width;
    /**
     * Holds what setDepth sets, which is the y span.
     */
    private double length;

    WallShape(SceneBuilder.Mesh a, SceneBuilder.Mesh b, Lighting lighting) {
        super(a, b, 2, lighting);
    }

    /**
     * Transforms corner o1 of the current level by m and colors it from packedColors slot o2;
     * depth here is the inherited level index, not the rectangle's depth.
     */
    private void defaultConnect(int o1, int o2, float[] m) {
        float[] v3 = lighting.transform(m, vertexX[depth][o1], vertexY[depth][o1], vertexZ[depth][o1]);
        secondary.setIndex(packedColors[depth][o2]);
        secondary.addPoint(v3);
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void build(MatrixStack stack) {
        float[] M = stack.currentMatrix();

        float dx = (float) width / 2;
        float dy = (float) length / 2;
        // A zero, negative or unset size adds nothing, so setWidth and setDepth must come first;
        // width 100 and depth 40 give corners at x ±50 and y ±20.
        if (dx <= 0 || dy <= 0) {
            return;
        }
        vertexX[depth][0] = dx;
        vertexY[depth][0] = dy;
        vertexZ[depth][0] = 0;
        vertexX[depth][1] = -dx;
        vertexY[depth][1] = -dy;
        vertexZ[depth][1] = 0;
        vertexX[depth][2] = dx;
        vertexY[depth][2] = -dy;
        vertexZ[depth][2] = 0;
        secondary.addVertex3(lighting.computeNormal(
                vertexX[depth][0], vertexY[depth][0], vertexZ[depth][0],
                vertexX[depth][1], vertexY[depth][1], vertexZ[depth][1],
                vertexX[depth][2], vertexY[depth][2], vertexZ[depth][2],
                M));
        // The color slots run 0, 1, 1 on the first triangle and 1, 0, 0 on the second.
        defaultConnect(0, 0, M);
        defaultConnect(1, 1, M);
        defaultConnect(2, 1, M);
        vertexX[depth][0] = -dx;
        vertexY[depth][0] = -dy;
        vertexZ[depth][0] = 0;
        vertexX[depth][1] = dx;
        vertexY[depth][1] = dy;
        vertexZ[depth][1] = 0;
        vertexX[depth][2] = -dx;
        vertexY[depth][2] = dy;
        vertexZ[depth][2] = 0;
        defaultConnect(0, 1, M);
        defaultConnect(1, 0, M);
        defaultConnect(2, 0, M);

        vertexX[depth][0] = -dx;
        vertexY[depth][0] = dy;
        vertexZ[depth][0] = 0;
        vertexX[depth][1] = dx;
        vertexY[depth][1] = -dy;
        vertexZ[depth][1] = 0;
        vertexX[depth][2] = -dx;
        vertexY[depth][2] = -dy;
        vertexZ[depth][2] = 0;
        // These corners wind the other way, so this triangle pair faces the opposite side.
        secondary.addVertex3(lighting.computeNormal(
                vertexX[depth][0], vertexY[depth][0], vertexZ[depth][0],
                vertexX[depth][1], vertexY[depth][1], vertexZ[depth][1],
                vertexX[depth][2], vertexY[depth][2], vertexZ[depth][2],
                M));
        defaultConnect(0, 0, M);
        defaultConnect(1, 1, M);
        defaultConnect(2, 1, M);
        vertexX[depth][0] = dx;
        vertexY[depth][0] = -dy;
        vertexZ[depth][0] = 0;
        vertexX[depth][1] = -dx;
        vertexY[depth][1] = dy;
        vertexZ[depth][1] = 0;
        vertexX[depth][2] = dx;
        vertexY[depth][2] = dy;
        vertexZ[depth][2] = 0;
        defaultConnect(0, 1, M);
        defaultConnect(1, 0, M);
        defaultConnect(2, 0, M);
    }

    public void setDepth(double depth) {
        this.length = depth;
    }

    /**
     * These spans are read by the MatrixStack align calls; the z span is 0 because the rectangle
     * is flat.
     */
    @Override
    public double getSpanX() {
        return width;
    }

    @Override
    public double getSpanY() {
        return length;
    }

    @Override
    public double getSpanZ() {
        return 0;
    }
}
