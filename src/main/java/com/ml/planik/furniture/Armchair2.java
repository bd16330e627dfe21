/*
 * Square seat built on the sofa drawing: each size setter applies the value to both width and
 * height, and one dimension is reported for editing. The 3D view reuses the sofa's static
 * drawShape with a thinner cushion and a smaller edge radius. rebuild lays out the plan as a ring
 * section, a cushion section and a cap.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * Square variant of {@link Sofa}: width and height are kept equal.
 */
public class Armchair2 extends Sofa {

    /**
     * Constructor.
     */
    public Armchair2(int id) {
        super(id);
    }

    @Override
    public int getDimensionCount() {
        return 1;
    }

    @Override
    public void applyLayout(RenderContext renderer, MatrixStack stack, double y) {
        // Passes cushion height 6, seat depth of width minus 20 (e.g. 80 wide gives 60) and edge
        // radius 0.1 to the shared sofa shape.
        drawShape(getOuterWidth(), getOuterDepth(), renderer, stack, y, 6, width - 20, 0.1);
    }

    @Override
    protected void setWidth(double value) {
        // Both calls go to the parent versions, so neither override in this class is re-entered by
        // them.
        super.setWidth(value);
        super.setHeight(value);
    }

    @Override
    protected void setHeight(double value) {
        super.setHeight(value);
        super.setWidth(value);
    }

    @Override
    protected void rebuild() {
        // Uses the same seat depth as applyLayout. The corner ring is added twice, once with true
        // and once with false, before the section is closed.
        double sofaDepth = width - 20;
        addCornerRing(corner01, 5, corner11, sofaDepth, corner10, 5, corner00, 5, true);
        addCornerRing(corner01, 5, corner11, sofaDepth, corner10, 5, corner00, 5, false);
        closeSection();

        addCushion(anchorAt(pointA, 4, 0, 0, -4, 0, 1), 1, anchorAt(pointB, -4, 0, 1, -4, 0, 1), sofaDepth - 4,
                anchorAt(pointC, -4, 0, 1, +4, 0, 0), 1, anchorAt(pointD, 4, 0, 0, +4, 0, 0), 1, false);
        closeSection();

        addCap(anchorAt(pointA, 15, 0, 0, +15, 0, 0), 3, false);
    }

}
