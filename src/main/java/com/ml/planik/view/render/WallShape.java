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
     * Transforms corner o1 by m and adds it after colors entry o2 of the current layer.
     */
    private void defaultConnect(int o1, int o2, float[] m) {
        float[] v3 = lighting.transform(m, red[index][o1], green[index][o1], blue[index][o1]);
        secondary.setIndex(colors[index][o2]);
        secondary.addPoint(v3);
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
        red[index][0] = dx;
        green[index][0] = dy;
        blue[index][0] = 0;
        red[index][1] = -dx;
        green[index][1] = -dy;
        blue[index][1] = 0;
        red[index][2] = dx;
        green[index][2] = -dy;
        blue[index][2] = 0;
        secondary.addVertex3(lighting.computeNormal(
                red[index][0], green[index][0], blue[index][0],
                red[index][1], green[index][1], blue[index][1],
                red[index][2], green[index][2], blue[index][2],
                M));
        defaultConnect(0, 0, M);
        defaultConnect(1, 1, M);
        defaultConnect(2, 1, M);
        // Second front triangle, sharing the diagonal from (dx, dy) to (-dx, -dy).
        red[index][0] = -dx;
        green[index][0] = -dy;
        blue[index][0] = 0;
        red[index][1] = dx;
        green[index][1] = dy;
        blue[index][1] = 0;
        red[index][2] = -dx;
        green[index][2] = dy;
        blue[index][2] = 0;
        defaultConnect(0, 1, M);
        defaultConnect(1, 0, M);
        defaultConnect(2, 0, M);

        // The back face is split along the other diagonal with opposite winding, so it shows from
        // the other side.
        red[index][0] = -dx;
        green[index][0] = dy;
        blue[index][0] = 0;
        red[index][1] = dx;
        green[index][1] = -dy;
        blue[index][1] = 0;
        red[index][2] = -dx;
        green[index][2] = -dy;
        blue[index][2] = 0;
        secondary.addVertex3(lighting.computeNormal(
                red[index][0], green[index][0], blue[index][0],
                red[index][1], green[index][1], blue[index][1],
                red[index][2], green[index][2], blue[index][2],
                M));
        defaultConnect(0, 0, M);
        defaultConnect(1, 1, M);
        defaultConnect(2, 1, M);
        red[index][0] = dx;
        green[index][0] = -dy;
        blue[index][0] = 0;
        red[index][1] = -dx;
        green[index][1] = dy;
        blue[index][1] = 0;
        red[index][2] = dx;
        green[index][2] = dy;
        blue[index][2] = 0;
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
