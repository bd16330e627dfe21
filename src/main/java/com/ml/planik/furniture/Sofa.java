/*
 * Sofa whose 3D form comes from a static drawShape that other shapes call with their own sizes.
 * drawShape stacks a base point, arms, a cover and three inset cushion loops on the wall mesh,
 * then builds them. It then resets the mesh and, when the length is at most 200, adds a pale
 * cushion pair built twice, the second time with inverted normals. rebuild lays the plan out as
 * corner rings, a cushion and a cap. Width and height range from 60 to 300.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh.WallPath;

/**
 * Sofa.
 */
public class Sofa extends Shape {

    /**
     * Constructor.
     */
    public Sofa(int id) {
        super(id);
    }

    /**
     * Draw rectangular shape, used also by {@link Armchair2}.
     * 
     * @param contentWidth object width
     * @param contentDepth object depth
     * @param renderer scene renderer
     * @param stack target matrix
     * @param contentY length
     * @param radius edge radius
     */
    public static void drawShape(double contentWidth, double contentDepth, RenderContext renderer, MatrixStack stack, double contentY, double cushionHeight, double seatDepth,
            double radius) {
        // The footprint is set from the stack before any path is added.
        stack.setFootprint(renderer.wallMesh);
        {
            // Paths run from -contentY/2 to +contentY/2, and single-point paths at the start and
            // at the end bracket the rounded loops.
            renderer.wallMesh.addPath(-contentY / 2.0, 0, 10).addPoint(0, 0, null);
            WallPath arms = renderer.wallMesh.addPath(-contentY / 2.0, 10, 20);
            arms.addRoundedRect(-contentWidth / 2.0, -contentDepth / 2, contentWidth, contentDepth,
                    cushionHeight, cushionHeight, seatDepth,
                    cushionHeight, 0.3, 0.3, radius, 0.3);
            arms.closeLoop();
            WallPath cover = renderer.wallMesh.addPath(-0 + contentY / 2.0, 20, 30);
            cover.addRoundedRect(-contentWidth / 2.0, -contentDepth / 2, contentWidth, contentDepth, cushionHeight, cushionHeight, seatDepth,
                    cushionHeight, 0.3, 0.3, radius, 0.3);
            cover.closeLoop();
            WallPath cushion = renderer.wallMesh.addPath(+contentY / 2.0, 30, 30);
            // Each cushion loop is inset, 4 per side for the first two and 5 for the last, with
            // the corner sizes reduced by the same amount.
            cushion.addRoundedRect(-contentWidth / 2.0 + 4, -contentDepth / 2 + 4, contentWidth - 8, contentDepth - 8, cushionHeight - 4, cushionHeight - 4, seatDepth - 4,
                    cushionHeight - 4, 0.3, 0.3, radius, 0.3);
            cushion.closeLoop();
            // When contentY is over 20, these layers start 10 past the left end; otherwise they
            // start at 0.
            WallPath cushion2 = renderer.wallMesh.addPath(contentY > 20 ? -contentY / 2.0 + 10 : 0, 30, 30);
            cushion2.addRoundedRect(-contentWidth / 2.0 + 4, -contentDepth / 2 + 4, contentWidth - 8, contentDepth - 8, cushionHeight - 4, cushionHeight - 4, seatDepth - 4,
                    cushionHeight - 4, 0.3, 0.3, radius, 0.3);
            cushion2.closeLoop();
            WallPath cushion3 = renderer.wallMesh.addPath(contentY > 20 ? -contentY / 2.0 + 10 : 0, 30, 30);
            cushion3.addRoundedRect(-contentWidth / 2.0 + 5, -contentDepth / 2 + 5, contentWidth - 10, contentDepth - 10, cushionHeight - 5, cushionHeight - 5, seatDepth - 5,
                    cushionHeight - 5, 0.3, 0.3, radius, 0.3);
            cushion3.closeLoop();
            renderer.wallMesh.addPath(contentY > 20 ? -contentY / 2.0 + 10 : 0, 30, 30).addPoint(0, 0, null);
            renderer.wallMesh.build(stack.duplicate().alignBack(0));
        }

        {
            renderer.wallMesh.reset();
            renderer.wallMesh.setSmoothNormals(true);
            ((RenderContext.DrawState) renderer.wallMesh).fillColor(0xf0f0ff);
            // For example, contentY 160 gives 40, halved to 20: loops go at -20 and +20, then the
            // build is shifted by -40. Above 200 nothing more is drawn.
            double overflow = 200 - contentY;
            if (overflow < 0) {
                return;
            }
            overflow /= 2.0;
            WallPath cushion = renderer.wallMesh.addPath(-overflow, 0, 0);
            // This pale loop is inset 2 per side, with corner sizes one less.
            cushion.addRoundedRect(-contentWidth / 2.0 + 2, -contentDepth / 2 + 2, contentWidth - 4, contentDepth - 4, cushionHeight - 1, cushionHeight - 1, seatDepth - 1,
                    cushionHeight - 1, 0.3, 0.3, radius, 0.3);
            cushion.closeLoop();
            cushion = renderer.wallMesh.addPath(overflow, 0, 0);
            cushion.addRoundedRect(-contentWidth / 2.0 + 2, -contentDepth / 2 + 2, contentWidth - 4, contentDepth - 4, cushionHeight - 1, cushionHeight - 1, seatDepth - 1,
                    cushionHeight - 1, 0.3, 0.3, radius, 0.3);
            cushion.closeLoop();
            renderer.wallMesh.build(stack.duplicate().alignFront(-overflow * 2.0));

            ((RenderContext.DrawState) renderer.wallMesh).setEnabled(true);
            renderer.wallMesh.setInvertNormals(true);
            renderer.wallMesh.build(stack.duplicate().alignFront(-overflow * 2.0));
        }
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
        return 300;
    }

    @Override
    public void applyLayout(RenderContext renderer, MatrixStack stack, double y) {
        // Uses cushion height 10, seat depth 10 and radius 0.3, where the square seat uses 6,
        // width minus 20 and 0.1.
        drawShape(getOuterWidth(), getOuterDepth(), renderer, stack, y, 10, 10, 0.3);
    }

    @Override
    protected void rotateBy(double angle) {
        // reflect the current angle around a quarter turn
        setAngle(Math.PI / 2 - getAngle());
    }

    @Override
    protected void rebuild() {
        // Corner rings of size 10 are added with true and then false, then a cushion 4 in from
        // each side with size 6.
        addCornerRing(corner01, corner11, corner10, corner00, 10, true);
        addCornerRing(corner01, corner11, corner10, corner00, 10, false);
        closeSection();
        addCushion(anchorAt(pointA, 4, 0, 0, -4, 0, 1), anchorAt(pointB, -4, 0, 1, -4, 0, 1), anchorAt(pointC, -4, 0, 1, +4, 0, 0), anchorAt(pointD, 4, 0, 0, +4, 0, 0), 6, false);
        closeSection();

        addCap(anchorAt(pointA, 15, 0, 0, +15, 0, 0), 3, false);
    }

    @Override
    protected double getMinHeight() {
        return 60;
    }

    @Override
    protected double getMaxHeight() {
        return 300;
    }

}
