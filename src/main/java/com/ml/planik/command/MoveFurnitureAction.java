/*
 * Drags one handle of a resizable piece of furniture. onPress sets the render mode and builds a
 * PositionFinder that moves the handle and reports a shape as its metric. onDragEnd shows the
 * found position as the overlay. onClick attaches the furniture to the level, clears the
 * selection, normalizes the handle's offsets and redraws. The action is repeatable only while the
 * furniture is visible.
 */
package com.ml.planik.command;

import com.ml.planik.attach.Snapper;
import com.ml.planik.a.shape.Shape;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.furniture.ResizableFurniture.Handle;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class MoveFurnitureAction extends BaseInteractiveAction {
    private final Handle handle;
    private final ResizableFurniture furniture;
    private PositionFinder<Void> drag;

    public MoveFurnitureAction(Handle handle, ResizableFurniture furniture) {
        this.handle = handle;
        this.furniture = furniture;
    }

    @Override
    public boolean onClick(PlanController act, Model doc, Level p, PlanView view, double x, double y) {
        // The furniture is attached with the move-handle tool action before the handle offsets are
        // normalized.
        furniture.attachTo(p, ToolAction.MOVE_FURNITURE_HANLE);
        view.clearSelection();
        handle.normalizeOffsets();
        view.refresh(true);
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return furniture.isVisible();
    }

    /**
     * Must run before onDragEnd, which dereferences the finder created here. Snapping is used
     * only when the document is enabled; otherwise the snapper is null.
     */
    @Override
    public boolean onPress(PlanController act, Model doc, Level p, PlanView view, HitResult[] hit) {
        // QUICK rendering is used when createPainter returns true for this handle, otherwise
        // CACHE.
        view.setRenderMode(furniture.createPainter(handle) ? PlanView.RenderMode.QUICK : PlanView.RenderMode.CACHE);
        // The shape returned for the handle's index is captured here and becomes the finder's
        // metric.
        drag = createDragHandle(handle, doc.isEnabled() ? furniture.createEditAction(doc, p, handle) : null, furniture.getHandleCursor(handle.index));
        return false;
    }

    private static PositionFinder<Void> createDragHandle(final Handle handle, Snapper h, final Shape shape) {
        return new PositionFinder<Void>(null, h) {
            @Override
            protected void moveTo(Void anchor, double x, double y) {
                handle.onPointer(anchor, x, y);
            }

            // Returns the shape captured at press time; it is not recomputed during the drag.
            @Override
            public Shape getMetric() {
                return shape;
            }
        };
    }

    @Override
    public boolean onDragEnd(Model doc, Level p, PlanView view, double x, double y, int dx, int dy) {
        // The found position becomes the overlay; refresh(false) redraws without the full refresh
        // that onClick does.
        view.setOverlay(drag.findPositionAt(x, y, view.bounds));
        view.refresh(false);
        return false;
    }
}
