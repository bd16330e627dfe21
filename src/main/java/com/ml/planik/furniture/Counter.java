/*
 * Kitchen counter that switches between two layouts by proportion: compact when the width is under
 * 1.5 times the height, otherwise split in half. The same test drives the 3D box placement, the
 * hit outline and the plan sections, so all three change together when the size changes. Width
 * ranges from 30 to 150 and height from 30 to 85.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Position;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.Outline;
import com.ml.planik.view.render.RenderContext;

/**
 * Kitchen counter.
 */
public class Counter extends Shape {

    /**
     * Constructor.
     */
    public Counter(int id) {
        super(id);
    }

    /**
     * For example, 60 by 50 is compact (60 < 75), while 100 by 50 is not (100 >= 75).
     */
    private boolean isCompact() {
        return width < height * 1.5;
    }

    @Override
    public double computeTop() {
        return 86;
    }

    @Override
    public double computeBottom() {
        return 60;
    }

    @Override
    public double computeHeight() {
        return 10;
    }

    @Override
    protected double getMinWidth() {
        return 30;
    }

    @Override
    protected double getMaxWidth() {
        return 150;
    }

    @Override
    public void applyLayout(RenderContext renderer, MatrixStack stack, double y) {
        // A side board 4 wide, 1 high and the full outer depth goes at the left front, with flag 3
        // cleared first.
        renderer.baseStack.setSpanX(4);
        renderer.baseStack.setSpanY(1.0);
        renderer.baseStack.setSpanZ(getOuterDepth());
        ((RenderContext.DrawState) renderer.baseStack).setFlag(false, 3);
        renderer.baseStack.setTransform(stack.duplicate().alignLeft(0).alignFront(0));

        // Compact: a second board goes at the right, with flag 3 restored and flag 2 cleared.
        // Wide: a block half the width plus 4 goes at the right, with one face off.
        if (isCompact()) {
            ((RenderContext.DrawState) renderer.baseStack).setFlag(true, 3);
            ((RenderContext.DrawState) renderer.baseStack).setFlag(false, 2);
            renderer.baseStack.setTransform(stack.duplicate().alignRight(0).alignFront(0));
        } else {
            renderer.baseStack.setFaces(true, true, true, true, false, true);
            renderer.baseStack.setSpanX(getOuterWidth() / 2.0 + 4.0);
            renderer.baseStack.setTransform(stack.duplicate().alignFront(0).alignRight(0));
        }
        // The panel span leaves 4 at each side. For example, an outer width of 60 gives 52 when
        // compact, and 100 gives 42 when wide.
        final double panelSpan;
        if (isCompact()) {
            panelSpan = getOuterWidth() - 4 - 4.0;
        } else {
            panelSpan = getOuterWidth() / 2.0 - 4 - 4.0;
        }
        // Bottom and top strips are 4 wider than the span and 4 deep, each drawn with its own face
        // set.
        renderer.baseStack.setSpanX(panelSpan + 4);
        renderer.baseStack.setSpanZ(4.0);
        renderer.baseStack.setFaces(false, true, true, true, false, false);
        renderer.baseStack.setTransform(stack.duplicate().alignLeft(4).alignBottom(0).alignFront(0));
        renderer.baseStack.setFaces(true, false, true, true, false, false);
        renderer.baseStack.setTransform(stack.duplicate().alignLeft(4).alignTop(0).alignFront(0));
        // The body box uses the span, the depth less 8 and the height y minus 1, and is drawn with
        // the state enabled.
        renderer.baseStack.setSpanX(panelSpan);
        ((RenderContext.DrawState) renderer.baseStack).setEnabled(true);
        renderer.baseStack.setSpanZ(getOuterDepth() - 4 - 4.0);
        renderer.baseStack.setSpanY(y - 1.0);
        renderer.baseStack.setFaces(true, true, false, true, true, true);
        renderer.baseStack.setTransform(stack.duplicate().alignFront(0).alignLeft(4));
        ((RenderContext.DrawState) renderer.baseStack).setEnabled(false);
        // This reads back the spans set just above, so it must follow those calls. The shell is 1
        // larger in X and Z, offset by 1 and 3.5, and drawn with the state disabled.
        renderer.baseStack.setSpanX(renderer.baseStack.getSpanX() + 1);
        renderer.baseStack.setSpanZ(renderer.baseStack.getSpanZ() + 1);
        renderer.baseStack.setTransform(stack.duplicate().alignFront(1).alignLeft(3.5));
    }

    @Override
    public boolean isHitBy(Outline box) {
        // The box bounds come from the shape's extents, then the four corner positions, each 3.5
        // in from the edges, are added.
        box.setMax(getMaxExtent());
        box.setMin(getMinExtent());

        // Wide counters place B and C at 0.5 instead of 1, matching the half-width layout.
        if (isCompact()) {
            anchorAt(pointA, 3.5, 0, 0, -3.5, 0, 1);
            anchorAt(pointB, -3.5, 0, 1, -3.5, 0, 1);
            anchorAt(pointC, -3.5, 0, 1, 3.5, 0, 0);
            anchorAt(pointD, 3.5, 0, 0, 3.5, 0, 0);
        } else {
            anchorAt(pointA, 3.5, 0, 0, -3.5, 0, 1);
            anchorAt(pointB, -3.5, 0, 0.5, -3.5, 0, 1);
            anchorAt(pointC, -3.5, 0, 0.5, 3.5, 0, 0);
            anchorAt(pointD, 3.5, 0, 0, 3.5, 0, 0);
        }
        Position a = pointA.getPosition();
        box.addPoint(a.x, a.y);
        Position b = pointB.getPosition();
        box.addPoint(b.x, b.y);
        Position c = pointC.getPosition();
        box.addPoint(c.x, c.y);
        Position d = pointD.getPosition();
        box.addPoint(d.x, d.y);
        // Always reports a hit once the outline is filled.
        return true;
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }

    @Override
    protected void rebuild() {
        // Two corner rings of size 2, with true and then false, then one section is closed before
        // the cushion.
        addCornerRing(corner01, corner11, corner10, corner00, 2, true);
        addCornerRing(corner01, corner11, corner10, corner00, 2, false);
        closeSection();
        if (isCompact()) {
            addCushion(anchorAt(pointA, 4, 0, 0, -4, 0, 1), anchorAt(pointB, -4, 0, 1, -4, 0, 1), anchorAt(pointC, -4, 0, 1, +4, 0, 0),
                    anchorAt(pointD, 4, 0, 0, +4, 0, 0), 2, false);
            closeSection();
            addCap(anchorAt(pointA, -9, 0, 1, +0, 0, 0.5), 3, false);
        } else {
            addCushion(anchorAt(pointA, 4, 0, 0, -4, 0, 1), anchorAt(pointB, -4, 0, 0.5, -4, 0, 1), anchorAt(pointC, -4, 0, 0.5, +4, 0, 0),
                    anchorAt(pointD, 4, 0, 0, +4, 0, 0), 2, false);
            closeSection();
            addCap(anchorAt(pointA, -9, 0, 0.5, +0, 0, 0.5), 3, false);
            // Six divider segments at depth fractions 1/7 through 6/7, each running from the
            // half-width mark to 4 short of the far side.
            for (int i = 1; i < 7; i++) {
                double alpha = i / 7.0;
                addSegment(anchorAt(pointA, 0, 0, 0.5, +0, 0, alpha), anchorAt(pointB, -4, 0, 1, +0, 0, alpha));
            }
        }
    }

    @Override
    protected double getMinHeight() {
        return 30;
    }

    @Override
    protected double getMaxHeight() {
        return 85;
    }
}
