/*
 * Draws a sofa symbol that can be mirrored and sized between 60 and 400 in each direction. rebuild
 * builds the plan symbol from pads, fills, a seat, a back and legs placed with transformAnchor,
 * and picks which axis carries the back from whether the piece is taller than wide. applyLayout
 * builds a mesh from stacked outlines, each traced by drawOutline, with inset sizes read from
 * sizeTable for the same orientation. Default top, bottom and height are 50, 0 and 30.
 */
package com.ml.planik.furniture;

import com.ml.planik.CurveConstants;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;

public class Sofa2 extends Shape
{

    /** Scratch anchors of the symbol. */
    final Anchor seatAnchor = new Anchor(), backAnchor = new Anchor(), armAnchor = new Anchor(), legAnchor = new Anchor();
    /**
     * Indexed [orientation][layer][value], with orientation 0 when width ≥ height. In applyLayout,
     * values 0 and 1 are halved and taken off the half width and half height, and values 2 and 3
     * become drawOutline's offsetX and offsetY.
     */
    private static final double[][][] sizeTable = new double[][][]
    {
        {   // width >= height
            {20, 20, 15, 14 },
            {30, 25, 20, 16 },
            {35, 30, 22, 18 }
        },
        {   // width < height
            { 20, 20, 10, 8  },
            { 25, 30, 12, 18 },
            { 30, 35, 15, 20 }
        }
    };

    public Sofa2(int layout)
    {
        super(layout);
    }

    /**
     * Traces one closed loop: an edge at y0 − topLineY, an optional arc of rightTopSize, the right
     * side, an optional arc of leftTopSize, a curve to the left side, and an optional arc of
     * adjacentAngleSmoothness. A size of 0 leaves a sharp corner. Example: width 200, height 100,
     * armRoundness 100, topLineY 50, all else 0: the points run (0,−50), (100,−50), (100,50),
     * (50,50), and the curve ends at (−100,−50), so the loop spans −100..100 by −50..50.
     */
    private void drawOutline(WallMesh.WallPath wallPath, double armRoundness, double topLineY, double adjacentAngleSmoothness,
        double rightTopSize, double leftTopSize, double offsetX, double offsetY
        , boolean seat, boolean belowSeat)
    {
        // What is left of the width and height after twice the given extents; with the full half
        // sizes both are 0, and x0, y0 reduce to the offsets.
        double w2 = getWidth() - 2 * armRoundness;
        double h2 = getHeight() - 2 * topLineY;

        double x0 = offsetX - w2 / 2;
        double y0 = offsetY - h2 / 2;

        wallPath.addPoint(x0, y0 - topLineY, null);
        // seat calls incrementTo and belowSeat calls incrementFrom after the first point, after
        // the second corner and after the curve.
        if (seat)
        {
            wallPath.incrementTo();
        }
        if (belowSeat)
        {
            wallPath.incrementFrom();
        }
        wallPath.addPoint(x0 + armRoundness - rightTopSize, y0 - topLineY, null);
        if (rightTopSize > 0)
        {
            wallPath.addArc(x0 + armRoundness, y0 - topLineY, x0 + armRoundness, y0 - topLineY + rightTopSize, 0.3, null);
        }
        if (seat)
        {
            wallPath.incrementTo();
        }
        if (belowSeat)
        {
            wallPath.incrementFrom();
        }
        wallPath.addPoint(x0 + armRoundness, y0 + topLineY - leftTopSize, null);
        if (leftTopSize > 0)
        {
            wallPath.addArc(x0 + armRoundness, y0 + topLineY, x0 + armRoundness - leftTopSize, y0 + topLineY, 0.3, null);
        }
        wallPath.addPoint(x0 + armRoundness * 0.5, y0 + topLineY, null);
        wallPath.addCurve(x0 + armRoundness * 2 * 0.75 * CurveConstants.CONTROL_FACTOR - armRoundness, y0 + topLineY,
            x0 - armRoundness, y0 + topLineY / 2, x0 - armRoundness, y0 - topLineY + adjacentAngleSmoothness,
            0.15, null);
        if (seat)
        {
            wallPath.incrementTo();
        }
        if (belowSeat)
        {
            wallPath.incrementFrom();
        }
        wallPath.addPoint(x0 - armRoundness, y0 - topLineY + adjacentAngleSmoothness, null);
        if (adjacentAngleSmoothness > 0)
        {
            wallPath.addArc(x0 - armRoundness, y0 - topLineY, x0 - armRoundness + adjacentAngleSmoothness, y0 - topLineY, 0.3, null);
        }
        wallPath.closeLoop();
    }

    @Override
    public double computeTop()
    {
        return 50;
    }
    @Override
    public double computeBottom()
    {
        return 0;
    }

    @Override
    public double computeHeight()
    {
        return 30;
    }

    @Override
    protected double getMinWidth() {
        return 60;
    }

    @Override
    public boolean canMirrorX() {
        return true;
    }

    @Override
    protected double getMaxWidth()
    {
        return 400;
    }

    /**
     * a and b are the half width and half height, and d is half the depth. The paths are a single
     * point at (0, −b/4), the full outline with seat set, the same with belowSeat set at d, three
     * inset outlines from sizeTable rows 0 to 2, and a closing single point.
     */
    @Override
    public void applyLayout(RenderContext renderer, MatrixStack matrixStack, double depth)
    {
        double a = getWidth() / 2;
        double b = getHeight() / 2;
        double d = depth / 2;

        WallMesh.WallPath wallPath = renderer.wallMesh.addPath(-d, 0, 0);
        wallPath.addPoint(0, - b / 4, null);

        drawOutline(renderer.wallMesh.addPath(-d, 0, 10), a, b, 0, 0, 0, 0, 0, true, false);

        drawOutline(renderer.wallMesh.addPath(d, 10, 20), a, b, 0, 0, 0, 0, 0, false, true);

        // Square pieces count as orientation 0, as they take the else branch in rebuild.
        int type = getWidth() >= getHeight() ? 0 : 1;

        drawOutline(renderer.wallMesh.addPath(d, 20, 20), a - sizeTable[type][0][0]/ 2, b - sizeTable[type][0][1]/ 2, 2, 2, 2,
                sizeTable[type][0][2], sizeTable[type][0][3], false, false);

        drawOutline(renderer.wallMesh.addPath(-d + 10, 20, 20), a - sizeTable[type][1][0]/ 2, b - sizeTable[type][1][1] / 2, 2, 2, 2,
                sizeTable[type][1][2], sizeTable[type][1][3], false, false);

        // Row 2 passes 0 for all three corner sizes, so this outline has no arcs.
        drawOutline(renderer.wallMesh.addPath(-d + 10, 20, 20), a - sizeTable[type][2][0]/ 2, b - sizeTable[type][2][1]/ 2, 0, 0, 0,
                sizeTable[type][2][2], sizeTable[type][2][3], false, false);
        renderer.wallMesh.addPath(-d + 10, 20, 20).addPoint(0, - b / 4, null);

        renderer.wallMesh.build(matrixStack.duplicate());
    }

    /**
     * Two passes draw the same pad, fill and seat from corner00, differing only in drawPad's flag,
     * and each ends with finishPart.
     */
    @Override
    protected void rebuild()
    {
        drawPad(corner00, true);
        fillPart(corner10);
        fillPart(corner11);
        fillPart(transformAnchor(seatAnchor, 0, 0, 0.75, 0, 0, 1));
        drawSeat(
            transformAnchor(seatAnchor, 0, 0, CurveConstants.CONTROL_FACTOR * 0.75, 0, 0, 1),
            transformAnchor(backAnchor, 0, 0, 0, 0, 0, 0.75),
            transformAnchor(armAnchor, 0, 0, 0, 0, 0, 0.25));
        finishPart();
        drawPad(corner00, false);
        fillPart(corner10);
        fillPart(corner11);
        fillPart(transformAnchor(seatAnchor, 0, 0, 0.75, 0, 0, 1));
        drawSeat(
            transformAnchor(seatAnchor, 0, 0, CurveConstants.CONTROL_FACTOR * 0.75, 0, 0, 1),
            transformAnchor(backAnchor, 0, 0, 0, 0, 0, 0.75),
            transformAnchor(armAnchor, 0, 0, 0, 0, 0, 0.25));
        finishPart();

        // Taller pieces place the back (x offsets −6, −25) and legs (−10, −24) on x with a third
        // argument of 1 and y factors up to 0.8. Others use y offsets 6, 25 for the back and 10,
        // 24 for the legs, with an x factor of 0.2 and a y factor of 0.
        if (getWidth() < getHeight())
        {
            drawBack(
            transformAnchor(seatAnchor, -6.0, 0, 1, 1.5, 0, 0.8),
            transformAnchor(backAnchor, -25, 0, 1, 1.5, 0, 0.8),
            transformAnchor(armAnchor, -25, 0, 1, -1.5, 0, 0.8),
            transformAnchor(legAnchor, -6.0, 0, 1, -1.5, 0, 0.8),
            0, false);
            finishPart();

            // Two legs of size 2.5 at offsets ±7 across the back, and one of size 3 at fraction
            // 0.5.
            drawLeg(transformAnchor(seatAnchor, -10, 0, 1, 7, 0, 0.8), 2.5, false);
            drawLeg(transformAnchor(seatAnchor, -10, 0, 1, -7, 0, 0.8), 2.5, false);
            drawLeg(transformAnchor(seatAnchor, -24, 0, 1, 0, 0, 0.5), 3, false);

            drawPad(transformAnchor(seatAnchor, -14, 0, 1, 1.5, 0, 0.8), false);
            fillPart(transformAnchor(seatAnchor, -14, 0, 1, -8, 0, 1));
            fillPair(
                transformAnchor(seatAnchor, -14, 0, 1, -6, 0, 1),
                transformAnchor(backAnchor, -16, 0, 1, -6, 0, 1));
            fillPart(transformAnchor(seatAnchor, 0, 0, 0.75, -6, 0, 1));

            drawSeat(
                transformAnchor(seatAnchor, 6, 0, CurveConstants.CONTROL_FACTOR * 0.75, -6, 0, 1),
                transformAnchor(backAnchor, 6, 0, 0, -6, 0, 0.75),
                transformAnchor(armAnchor, 6, 0, 0, 0, 0, 0.25));
            fillPart(transformAnchor(seatAnchor, 6, 0, 0, 8, 0, 0));
            fillPair(
                transformAnchor(seatAnchor, 6, 0, 0, 6, 0, 0),
                transformAnchor(backAnchor, 8, 0, 0, 6, 0, 0));
            fillPart(transformAnchor(seatAnchor, -16, 0, 1, 6, 0, 0));
            fillPair(
                transformAnchor(seatAnchor, -14, 0, 1, 6, 0, 0),
                transformAnchor(backAnchor, -14, 0, 1, 8, 0, 0));

            fillPart(transformAnchor(seatAnchor, -14.0, 0, 1, -1.5, 0, 0.8));
        }
        else
        {
            drawBack(
            transformAnchor(seatAnchor, 1.5, 0, 0.2, 6.0, 0, 0),
            transformAnchor(backAnchor, 1.5, 0, 0.2, 25.0, 0, 0),
            transformAnchor(armAnchor, -1.5, 0, 0.2, 25, 0, 0),
            transformAnchor(legAnchor, -1.5, 0, 0.2, 6.0, 0, 0),
            0, false);
            finishPart();
            drawLeg(transformAnchor(seatAnchor, 7, 0, 0.2, 10, 0, 0), 2.5, false);
            drawLeg(transformAnchor(seatAnchor, -7, 0, 0.2, 10, 0, 0), 2.5, false);
            drawLeg(transformAnchor(seatAnchor, 0, 0, 0.5, 24, 0, 0), 3, false);

            drawPad(transformAnchor(seatAnchor, 1.5, 0, 0.2, 14, 0, 0), false);
            fillPart(transformAnchor(seatAnchor, -8 , 0, 1, 14, 0, 0));
            fillPair(
                transformAnchor(seatAnchor, -6 , 0, 1, 14, 0, 0),
                transformAnchor(backAnchor, -6, 0, 1, 16, 0, 0));
            fillPart(transformAnchor(seatAnchor, -6 , 0, 1, -8, 0, 1));
            fillPair(
                transformAnchor(seatAnchor, -6 , 0, 1, -6, 0, 1),
                transformAnchor(backAnchor, -8, 0, 1, -6, 0, 1));
            fillPart(transformAnchor(seatAnchor, 0, 0, 0.75, -6, 0, 1));

            drawSeat(
                transformAnchor(seatAnchor, 6, 0, CurveConstants.CONTROL_FACTOR * 0.75, -6, 0, 1),
                transformAnchor(backAnchor, 6, 0, 0, -6, 0, 0.75),
                transformAnchor(armAnchor, 6, 0, 0, 0, 0, 0.25));
            fillPart(transformAnchor(seatAnchor, 6, 0, 0, 16, 0, 0));
            fillPair(
                transformAnchor(seatAnchor, 6, 0, 0, 14, 0, 0),
                transformAnchor(backAnchor, 8, 0, 0, 14, 0, 0));
            fillPart(transformAnchor(seatAnchor, -1.5, 0, 0.2, 14, 0, 0));
        }
    }

    @Override
    protected double getMinHeight() {
        return 60;
    }

    @Override
    protected double getMaxHeight()
    {
        return 400;
    }
}
