/*
 * Drags a CornerHandle with index 0 or 3. onPress builds a PositionFinder that moves the handle to
 * each found position, snapping to other rooms when the document is enabled. onDragEnd shows the
 * found position as the overlay and redraws.
 */
package com.ml.planik.command;

import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.Snapper;
import com.ml.planik.dimension.CornerHandle;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class MoveEdgeAction extends BaseInteractiveAction {
    private final CornerHandle edge;
    private PositionFinder<Void> dragger;

    public MoveEdgeAction(CornerHandle edge) {
        // Any other index is rejected at construction. Example: a handle with index 1 throws
        // IllegalArgumentException.
        if (edge.index != 0 && edge.index != 3)
            throw new IllegalArgumentException();
        this.edge = edge;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
        // Only other rooms are used for snapping, and only when the document is enabled. Must run
        // before onDragEnd.
        dragger = createDragger(edge, doc.isEnabled() ? PathVisitors.otherRoomsVisitor(edge, plan) : null);
        return false;
    }

    private static PositionFinder<Void> createDragger(final CornerHandle edge, Snapper h) {
        // The finder keeps no snapshot, so moveTo passes a null anchor to onPointer.
        return new PositionFinder<Void>(null, h) {
            @Override
            protected void moveTo(Void anchor, double x, double y) {
                edge.onPointer(anchor, x, y);
            }
        };
    }

    @Override
    public boolean onDragEnd(Model doc, Level plan, PlanView view, double x, double y, int dx, int dy) {
        // The found position, possibly snapped, becomes the overlay; refresh(false) redraws.
        view.setOverlay(dragger.findPositionAt(x, y, view.bounds));
        view.refresh(false);
        return false;
    }
}
