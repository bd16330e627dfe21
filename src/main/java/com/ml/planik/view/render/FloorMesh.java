/*
 * Draw state with one color slot that adds no geometry of its own and answers the three size
 * queries straight from its span fields.
 */
package com.ml.planik.view.render;

public class FloorMesh extends RenderContext.DrawState {

    private final float[] vertices = new float[9];
    private double spanX, spanZ, spanY;

    public FloorMesh(SceneBuilder.Mesh primary, SceneBuilder.Mesh secondary, Lighting lighting) {
        super(primary, secondary, 1, lighting);
    }

    @Override
    public double getSpanX() {
        return spanX;
    }

    @Override
    public double getSpanY() {
        return spanY;
    }

    @Override
    public double getSpanZ() {
        return spanZ;
    }
}
