/*
 * Builds a door symbol both as 3D boxes and as a 2D plan. applyLayout stacks boxes on the shared
 * baseStack, whose size, face and flag settings carry over from one addBox to the next, so each
 * box depends on the calls before it. isHitBy gives the outline a z range and an inset rectangle,
 * and rebuild draws two leaf quads, each with a circle.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Position;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.Outline;
import com.ml.planik.view.render.RenderContext;

/**
 * Door symbol.
 */
final class DoorSymbol2 extends Counter {

    /** Scratch anchors of the symbol. */
    final Anchor anchorA = new Anchor(), anchorB = new Anchor(), anchorC = new Anchor(), anchorD = new Anchor();

    DoorSymbol2(int id) {
        super(id);
    }

    @Override
    public void applyLayout(RenderContext r, MatrixStack matrixStack, double h) {
        // reinforcement
        r.baseStack.setSizeX(4.0);
        // The first three boxes share the size 4 x 1 x height. The DrawState casts below require
        // baseStack to be a RenderContext.DrawState at run time.
        r.baseStack.setSizeY(1.0);
        r.baseStack.setSizeZ(getHeight());
        ((RenderContext.DrawState) r.baseStack).setFlag(false, 3);
        r.baseStack.addBox(matrixStack.duplicate()
            .alignLeft(0)
            .alignFront(0));
        ((RenderContext.DrawState) r.baseStack).setFlag(true, 3);

        ((RenderContext.DrawState) r.baseStack).setFlag(false, 2);

        r.baseStack.addBox(matrixStack.duplicate()
            .alignRight(0)
            .alignFront(0));
        ((RenderContext.DrawState) r.baseStack).setFlag(false, 3);

        // walls
        r.baseStack.addBox(matrixStack.duplicate()
            .alignFront(0));
        // With width 100 the horizontal bars are 92 wide and start at 4, so they fit between the
        // 4-wide posts; one sits at the bottom and the other at the top.
        r.baseStack.setSizeX(getWidth() - 8.0);
        r.baseStack.setSizeZ(4.0);
        r.baseStack.setFaces(false, true, true, true, false, false);
        r.baseStack.addBox(matrixStack.duplicate()
            .alignLeft(4)
            .alignBottom(0)
            .alignFront(0));
        r.baseStack.setFaces(true, false, true, true, false, false);

        // closed door
        r.baseStack.addBox(matrixStack.duplicate()
            .alignLeft(4)
            .alignTop(0)
            .alignFront(0));
        // Each leaf is half the width less 6. Width 100 gives 44, so the leaves span 4 to 48 and
        // 52 to 96, the same spans as the plan quads in rebuild.
        r.baseStack.setSizeX(getWidth() / 2.0 - 6.0);
        ((RenderContext.DrawState) r.baseStack).setEnabled(true);
        r.baseStack.setSizeZ(getHeight() - 4.0 - 4.0);
        r.baseStack.setSizeY(h - 1.0);
        r.baseStack.setFaces(true, true, false, true, true, true);
        r.baseStack.addBox(matrixStack.duplicate()
            .alignFront(0)
            .alignLeft(4));
        r.baseStack.addBox(matrixStack.duplicate()
            .alignFront(0)
            .alignRight(4));
        ((RenderContext.DrawState) r.baseStack).setEnabled(false);

        // opened door
        r.baseStack.setSizeX(getWidth() - 3.5 - 3.5);
        // Grows the z size left over from the leaves by 1; height 80 gives 72, then 73.
        r.baseStack.setSizeZ(r.baseStack.getSizeZ() + 1.0);
        r.baseStack.addBox(matrixStack.duplicate()
            .alignFront(1)
            .alignLeft(3.5));
    }

    @Override
    public boolean isHitBy(Outline o) {
        // Always reports a hit. Corners pair fraction 0 with +3.5 and fraction 1 with -3.5, which
        // pulls each side inward.
        o.setMax(getMaxZ());
        o.setMin(getMinZ());
        final double parSize = 3.5;
        place(anchorA, parSize, 0, 0, 0 - parSize, 0, 1.0);
        place(anchorB, 0 - parSize, 0, 1, 0 - parSize, 0, 1.0);
        place(anchorC, 0 - parSize, 0, 1, parSize, 0, 0);
        place(anchorD, parSize, 0, 0, parSize, 0, 0);
        final Position pa = anchorA.getPosition();
        o.addPoint(pa.x, pa.y);
        final Position pb = anchorB.getPosition();
        o.addPoint(pb.x, pb.y);
        final Position pc = anchorC.getPosition();
        o.addPoint(pc.x, pc.y);
        final Position pd = anchorD.getPosition();
        o.addPoint(pd.x, pd.y);
        return true;
    }

    @Override
    protected void rebuild() {
        // reinforcement
        addQuad(corner01, corner11, corner10, corner00, 2, true);
        addQuad(corner01, corner11, corner10, corner00, 2, false);

        // wall
        closePath();
        // The left leaf runs from 4 past the start to 2 short of the middle, and the right leaf
        // from 2 past the middle to 4 short of the end; each circle sits 7 from the centre.
        addQuad(place(anchorA, 4, 0, 0, 0 - 4, 0, 1.0), place(anchorB, 0 - 2, 0, 0.5, 0 - 4, 0, 1.0), place(anchorC, 0 - 2, 0, 0.5, 4, 0,
            0), place(anchorD, 4, 0, 0, 4, 0, 0), 2, false);
        closePath();
        addCircle(place(anchorA, -7, 0, 0.5, 0, 0, 0.5), 3, false);
        addQuad(place(anchorA, 2, 0, 0.5, 0 - 4, 0, 1.0), place(anchorB, 0 - 4, 0, 1, 0 - 4, 0, 1.0), place(anchorC, 0 - 4, 0, 1, 4, 0,
            0), place(anchorD, 2, 0, 0.5, 4, 0, 0), 2, false);
        closePath();
        addCircle(place(anchorA, 7, 0, 0.5, 0, 0, 0.5), 3, false);
    }
}
