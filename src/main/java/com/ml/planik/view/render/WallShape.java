package com.ml.planik.view.render;

/**
 * Flat two-sided rectangle spanning width by depth.
 */
class WallShape extends RenderContext.DrawState {
    private double width;
    private double depth;

    WallShape(SceneBuilder.Mesh a, SceneBuilder.Mesh b, Lighting lighting) {
        super(a, b, 2, lighting);
    }

    /**
     * Transforms corner o1 by m and adds it after packedColors entry o2 of the current layer.
     */
    private void defaultConnect(int o1, int o2, float[] m) {
        float[] v3 = lighting.transform(m, red[layer][o1], green[layer][o1], blue[layer][o1]);
        targetB.addPoint(packedColors[layer][o2]);
        targetB.addPoint(v3);
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * width and depth must be set first. The rectangle lies centered in z = 0, spanning width/2
     * either way in x and depth/2 either way in y.
     */
    public void build(MatrixStack stack) {
        float[] M = stack.currentMatrix();

        float dx = (float) width / 2;
        float dy = (float) depth / 2;
        // A zero or negative width or depth adds nothing.
        if (dx <= 0 || dy <= 0) {
            return;
        }
        // red, green and blue hold the x, y and z of the three corners.
        red[layer][0] = dx;
        green[layer][0] = dy;
        blue[layer][0] = 0;
        red[layer][1] = -dx;
        green[layer][1] = -dy;
        blue[layer][1] = 0;
        red[layer][2] = dx;
        green[layer][2] = -dy;
        blue[layer][2] = 0;
        targetB.addVertex3(lighting.triangleVertices(
                red[layer][0], green[layer][0], blue[layer][0],
                red[layer][1], green[layer][1], blue[layer][1],
                red[layer][2], green[layer][2], blue[layer][2],
                M));
        defaultConnect(0, 0, M);
        defaultConnect(1, 1, M);
        defaultConnect(2, 1, M);
        // Second front triangle, sharing the diagonal from (dx, dy) to (-dx, -dy).
        red[layer][0] = -dx;
        green[layer][0] = -dy;
        blue[layer][0] = 0;
        red[layer][1] = dx;
        green[layer][1] = dy;
        blue[layer][1] = 0;
        red[layer][2] = -dx;
        green[layer][2] = dy;
        blue[layer][2] = 0;
        defaultConnect(0, 1, M);
        defaultConnect(1, 0, M);
        defaultConnect(2, 0, M);

        // The back face is split along the other diagonal with opposite winding, so it shows from
        // the other side.
        red[layer][0] = -dx;
        green[layer][0] = dy;
        blue[layer][0] = 0;
        red[layer][1] = dx;
        green[layer][1] = -dy;
        blue[layer][1] = 0;
        red[layer][2] = -dx;
        green[layer][2] = -dy;
        blue[layer][2] = 0;
        targetB.addVertex3(lighting.triangleVertices(
                red[layer][0], green[layer][0], blue[layer][0],
                red[layer][1], green[layer][1], blue[layer][1],
                red[layer][2], green[layer][2], blue[layer][2],
                M));
        defaultConnect(0, 0, M);
        defaultConnect(1, 1, M);
        defaultConnect(2, 1, M);
        red[layer][0] = dx;
        green[layer][0] = -dy;
        blue[layer][0] = 0;
        red[layer][1] = -dx;
        green[layer][1] = dy;
        blue[layer][1] = 0;
        red[layer][2] = dx;
        green[layer][2] = dy;
        blue[layer][2] = 0;
        defaultConnect(0, 1, M);
        defaultConnect(1, 0, M);
        defaultConnect(2, 0, M);
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    @Override
    public double getSpanX() {
        return width;
    }

    @Override
    public double getSpanY() {
        return depth;
    }

    @Override
    public double getSpanZ() {
        return 0;
    }
}
