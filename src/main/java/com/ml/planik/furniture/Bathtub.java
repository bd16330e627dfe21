/*
 * Bath fixture on a door-backed spring base with fixed top, bottom and height and zero force at
 * every point. drawFrame configures the renderer's shared box and edge drawers step by step. Every
 * span, colour and flag set before a setTransform call applies to the piece that call emits, so
 * the order of the setters matters. buildGuides draws only a dashed line when the width is under
 * 28. Otherwise it draws a full outline, extra strokes and an inset dashed line, all anchored to
 * the shape's corner points.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

/**
 * Bathtub.
 */
public final class Bathtub extends SpringBase {
    /**
     * Dash and gap lengths for the dashed plan lines, 7 each.
     */
    private static final float[] dashPattern = { 7, 7 };

    /**
     * Plan offsets: gap insets lines from the sides, smallSize sets the inner ledge corners,
     * largeSize insets the dashed line and baseDepth is the depth the template and side lines
     * reach.
     */
    private final double gap = 2.0;
    private final double smallSize = 12.0;
    private final double largeSize = 4.0;
    private final double baseDepth = 50.0;

    /**
     * Constructor.
     */
    public Bathtub(Door manager, Door.Shape shapeId) {
        super(manager, shapeId);
        // A single colour, white, is used for this fixture.
        colors = new int[] { 0xffffff };
    }

    @Override
    public double computeTop() {
        return 220.0;
    }

    @Override
    public double computeBottom() {
        return 0;
    }

    @Override
    public double computeHeight() {
        return 100.0;
    }

    @Override
    public double computeForce(double x, double y) {
        return 0.0;
    }

    @Override
    public void drawFrame(RenderContext renderer, MatrixStack stack, WallRenderer wallRenderer) {
        stack.pushBox(renderer.baseStack);
        stack.setFootprint(renderer.baseStack);

        // Height follows the level span: posts get 20 extra and the panel 15, so a level from 0 to
        // 100 gives 120 and 115.
        double spanY = level.getTop() - level.getBottom();
        renderer.baseStack.reset();
        ((RenderContext.DrawState) renderer.baseStack).fillColor(level.frameColor);
        renderer.baseStack.setSpanX(4);
        renderer.baseStack.setSpanZ(4.0);
        renderer.baseStack.setSpanY(spanY + 20.0);
        // Flag 5 is cleared only when the level starts at zero; flag 4 is cleared in every case.
        if (GeometryUtils.isNearZero(level.getBottom())) {
            ((RenderContext.DrawState) renderer.baseStack).setFlag(false, 5);
        }
        ((RenderContext.DrawState) renderer.baseStack).setFlag(false, 4);
        // The same 4 by 4 post box is placed twice, 5 in from the left and 5 in from the right,
        // because each setTransform emits one piece with the current settings.
        renderer.baseStack.setTransform(stack.duplicate().alignLeft(-5.0).alignTop(-4.0).alignBack(0));
        renderer.baseStack.setTransform(stack.duplicate().alignRight(-5.0).alignTop(-4.0).alignBack(0));

        // A closed level adds a full-width panel 2 deep, with only the first three faces on,
        // placed 3 below the top.
        if (level.closed) {
            ((RenderContext.DrawState) renderer.baseStack).fillColor(level.color);
            renderer.baseStack.setFaces(true, true, true, false, false, false);
            renderer.baseStack.setSpanX(width);
            renderer.baseStack.setSpanZ(2.0);
            renderer.baseStack.setSpanY(spanY + 15.0);
            renderer.baseStack.setTransform(stack.duplicate().alignTop(-3.0).alignBack(0));
        }

        // Rail: an 8-sided prism 15 across and width plus 2 long, turned a quarter turn about Z
        // and shifted by half the span plus 20.
        renderer.edgeRenderer.reset();
        ((RenderContext.DrawState) renderer.edgeRenderer).fillColor(level.color);
        renderer.edgeRenderer.setSides(8);
        renderer.edgeRenderer.setSpanX(15);
        renderer.edgeRenderer.setSpanY(15);
        renderer.edgeRenderer.setSpanZ(width + 2);
        renderer.edgeRenderer.setFlag(false, 0);
        renderer.edgeRenderer.setFlag(false, 1);
        renderer.edgeRenderer.setTransform(stack.duplicate().alignTop(-20).rotateZ(90.0, 0, 0).translate(spanY / 2.0 + 20.0, 0, 0));

        // The rail drawer is pushed before it is reused for the end caps: 11 sides, 20 across and
        // 4 thick, with flags 0 and 1 set rather than cleared.
        stack.pushBox(renderer.edgeRenderer);
        ((RenderContext.DrawState) renderer.edgeRenderer).fillColor(level.frameColor);
        renderer.edgeRenderer.setSides(11);
        renderer.edgeRenderer.setSpanX(20);
        renderer.edgeRenderer.setSpanY(20);
        renderer.edgeRenderer.setSpanZ(4);
        renderer.edgeRenderer.setFlag(true, 0);
        renderer.edgeRenderer.setFlag(true, 1);
        // The caps sit on both sides of centre, half the length plus 3 away.
        renderer.edgeRenderer.setTransform(stack.duplicate().translate(0, getLength() / 2.0 + 3, 0));
        renderer.edgeRenderer.setTransform(stack.duplicate().translate(0, -getLength() / 2.0 - 3, 0));
    }

    @Override
    protected Anchor createTemplate() {
        // The template anchor lies gap in from point A and baseDepth back along the depth offset.
        return anchorAt(this.shape, gap, 0, 0, -baseDepth, 0, 0);
    }

    @Override
    protected void buildGuides() {
        // too short for the full outline: only a dashed line is drawn
        if (width < 28.0) {
            addStyledLine(anchorAt(pointA, 0, 0, 0, 0, 0, 0), anchorAt(pointB, 0, 0, 1, 0, 0, 0), -1, dashPattern, DxfWriter.LineStyle.DASHED,
                    0);
            return;
        }
        // The outline is traced twice, first with startEdge true and then false. The second pass
        // moves some anchors to points B, C and D but keeps the same offsets.
        startEdge(anchorAt(pointA, gap, 0, 0, -8, 0, 0), true);
        lineTo(anchorAt(pointA, 8, 0, 0, -8, 0, 0));
        lineTo(anchorAt(pointA, 8, 0, 0, -20, 0, 0));
        // Offsets paired with 1 in the third argument are negative, so, as in the cushion anchors,
        // they step back from the far side: smallSize 12 and gap 2.
        lineTo(anchorAt(pointA, -smallSize, 0, 1, -20, 0, 0));

        lineTo(anchorAt(pointA, -smallSize, 0, 1, -18, 0, 0));
        lineTo(anchorAt(pointA, -gap, 0, 1, -18, 0, 0));
        lineTo(anchorAt(pointA, -gap, 0, 1, -28, 0, 0));
        lineTo(anchorAt(pointA, -smallSize, 0, 1, -28, 0, 0));

        lineTo(anchorAt(pointA, -smallSize, 0, 1, -26, 0, 0));
        lineTo(anchorAt(pointA, 8, 0, 0, -26, 0, 0));
        lineTo(anchorAt(pointA, 8, 0, 0, -38, 0, 0));
        lineTo(anchorAt(pointA, gap, 0, 0, -38, 0, 0));

        startEdge(anchorAt(pointA, gap, 0, 0, -8, 0, 0), false);
        lineTo(anchorAt(pointA, 8, 0, 0, -8, 0, 0));
        lineTo(anchorAt(pointB, 8, 0, 0, -20, 0, 0));
        lineTo(anchorAt(pointC, -smallSize, 0, 1, -20, 0, 0));
        lineTo(anchorAt(pointA, -smallSize, 0, 1, -18, 0, 0));
        lineTo(anchorAt(pointA, -gap, 0, 1, -18, 0, 0));
        lineTo(anchorAt(pointA, -gap, 0, 1, -28, 0, 0));
        lineTo(anchorAt(pointA, -smallSize, 0, 1, -28, 0, 0));
        lineTo(anchorAt(pointD, -smallSize, 0, 1, -26, 0, 0));
        lineTo(anchorAt(pointA, 8, 0, 0, -26, 0, 0));
        lineTo(anchorAt(pointA, 8, 0, 0, -38, 0, 0));
        lineTo(anchorAt(pointA, gap, 0, 0, -38, 0, 0));

        // Extra strokes: a joint from B, the line from C to D, and short ticks at depth 23 on both
        // sides.
        moveTo(pointB);
        lineTo(anchorAt(pointA, 8, 0, 0, -26, 0, 0));
        moveTo(pointC);
        lineTo(pointD);
        moveTo(anchorAt(pointA, 8, 0, 0, -23, 0, 0));
        lineTo(anchorAt(pointA, gap, 0, 0, -23, 0, 0));
        moveTo(anchorAt(pointA, -smallSize, 0, 1, -23, 0, 0));
        lineTo(anchorAt(pointA, -gap, 0, 1, -23, 0, 0));

        // Each side line runs from baseDepth back to 4 forward, then turns inward by smallSize.
        moveTo(anchorAt(pointA, gap, 0, 0, -baseDepth, 0, 0));
        lineTo(anchorAt(pointA, gap, 0, 0, 4, 0, 0));
        lineTo(anchorAt(pointA, smallSize + gap, 0, 0, 4, 0, 0));

        moveTo(anchorAt(pointA, -gap, 0, 1, -baseDepth, 0, 0));
        lineTo(anchorAt(pointA, -gap, 0, 1, 4, 0, 0));
        lineTo(anchorAt(pointA, -smallSize - gap, 0, 1, 4, 0, 0));

        // This is the same dashed style as the narrow case, but the line is inset by largeSize at
        // each end.
        addStyledLine(anchorAt(this.pointA, largeSize, 0, 0, 0, 0, 0), anchorAt(this.pointB, -largeSize, 0, 1, 0, 0, 0), -1, dashPattern,
                DxfWriter.LineStyle.DASHED, 0);

        createTemplate();

        anchorAt(this.pointA, -gap, 0, 1, -baseDepth, 0, 0);

    }
}
