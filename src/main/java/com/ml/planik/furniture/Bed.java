/*
 * Bed built on the armchair type, with fixed height data and limits of 60 to 200 in both
 * directions. applyLayout stacks swept paths on the wall mesh using the angle stored first in
 * coords2, then builds them. It then resets the mesh for a pale layer that is built twice, the
 * second time with inverted normals. rebuild draws three door-swing arcs with the same angle, then
 * a cap.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * Bed
 */
class Bed extends Armchair {

    /**
     * Constructor.
     */
    Bed(int id) {
        super(id);
    }

    @Override
    public double computeTop() {
        return 25;
    }

    @Override
    public double computeBottom() {
        return 0;
    }

    @Override
    public double computeHeight() {
        return 8;
    }

    @Override
    protected double getMinWidth() {
        return 60;
    }

    @Override
    protected double getMaxWidth() {
        return 200;
    }

    @Override
    protected double getHalfWidth() {
        return 20;
    }

    @Override
    public void applyLayout(RenderContext renderer, MatrixStack stack, double contentWidth) {
        stack.setFootprint(renderer.wallMesh);

        // Half of width and half of height give the sweep radii. For example, 160 by 200 gives 80
        // and 100, and the single points sit at a quarter of each.
        final double halfLength = width / 2.0;
        final double halfDepth = height / 2.0;
        final double angleDegrees = coords2.get(0);

        renderer.wallMesh.addPath(-contentWidth / 2.0, 0, 10).addPoint(-halfLength / 4.0, -halfDepth / 4.0, null);

        drawSwingPath(renderer.wallMesh.addPath(-contentWidth / 2.0, 10, 20), halfLength, halfDepth, 0, 5, angleDegrees);
        drawSwingPath(renderer.wallMesh.addPath(contentWidth / 2.0, 20, 30), halfLength, halfDepth, 0, 5, angleDegrees);
        // The arcs move inward in steps: offsets 0, 4, 5 and 5.5 with thicknesses 5, 2, 1 and 0.5.
        drawSwingPath(renderer.wallMesh.addPath(contentWidth / 2.0, 30, 30), halfLength, halfDepth, 4, 2, angleDegrees);

        // When the content width is over 20, the upper layers start 10 in from the left end; at 20
        // or less they start at 0.
        drawSwingPath(renderer.wallMesh.addPath(contentWidth > 20 ? -contentWidth / 2.0 + 10 : 0, 30, 30), halfLength, halfDepth, 5, 1, angleDegrees);
        drawSwingPath(renderer.wallMesh.addPath(contentWidth > 20 ? -contentWidth / 2.0 + 10 : 0, 30, 30), halfLength, halfDepth, 5.5, 0.5, angleDegrees);
        renderer.wallMesh.addPath(contentWidth > 20 ? -contentWidth / 2.0 + 10 : 0, 30, 30).addPoint(-halfLength / 4.0, -halfDepth / 4.0, null);
        renderer.wallMesh.build(stack.duplicate());

        renderer.wallMesh.reset();
        renderer.wallMesh.setSmoothNormals(true);
        ((RenderContext.DrawState) renderer.wallMesh).fillColor(0xf0f0ff);
        // The pale layer is drawn only when the content is at most 200. For example, 160 gives 20,
        // so paths sit at -20 and +20 and the build is shifted by -40. Above 200 the method
        // returns right after the reset.
        double overflow = (200 - contentWidth) / 2.0;
        if (overflow < 0)
            return;
        drawSwingPath(renderer.wallMesh.addPath(-overflow, 0, 0), halfLength, halfDepth, 2, 3.5, angleDegrees);
        drawSwingPath(renderer.wallMesh.addPath(overflow, 0, 0), halfLength, halfDepth, 2, 3.5, angleDegrees);
        renderer.wallMesh.build(stack.duplicate().alignFront(-overflow * 2.0));

        ((RenderContext.DrawState) renderer.wallMesh).setEnabled(true);
        renderer.wallMesh.setInvertNormals(true);
        renderer.wallMesh.build(stack.duplicate().alignFront(-overflow * 2.0));
    }

    @Override
    protected double getInnerWidth() {
        // The inner width is 20 less than the width.
        return width - 20;
    }

    @Override
    protected void rebuild() {
        double angleDegrees = coords2.get(0);

        // The first arc is drawn twice, with true and then false, then a narrower arc is added at
        // offset 4.
        drawDoorSwing(0, 5, angleDegrees, true);
        drawDoorSwing(0, 5, angleDegrees, false);
        drawDoorSwing(4, 2, angleDegrees, false);

        addCap(anchorAt(pointA, 15, 0, 0, +15, 0, 0), 3, false);
    }

    @Override
    protected double getMinHeight() {
        return 60;
    }

    @Override
    protected double getMaxHeight() {
        return 200;
    }

}
