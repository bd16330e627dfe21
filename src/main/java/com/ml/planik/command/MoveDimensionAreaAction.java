/*
 * A pointer command for dragging anchor B or anchor C of one dimension. onPress puts a DIM_SCOPE
 * hit into the caller's array, highlights anchor B and builds the snapper. The accept command of
 * that hit makes the dimension the target. onDrag picks what is under the pointer and chooses a
 * dragger. onDragEnd uses that dragger or falls back to the parent when there is none. Handles are
 * limited to DIM_SCOPE hits whose edge belongs to this dimension.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.Snapper;
import com.ml.planik.dimension.CornerHandle;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public final class MoveDimensionAreaAction extends PointerCommand {
    private final Dimension dimension;
    private Snapper snapper;
    private PositionFinder<Void> dragger;
    /**
     * Built once in the constructor; getHandleKind returns this same instance every time.
     */
    private final HitResult.ItemFilter scopeFilter;

    public MoveDimensionAreaAction(Dimension dimension) {
        this.dimension = dimension;
        scopeFilter = new DimensionScopeFilter(dimension);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_drag;
    }

    @Override
    public Tool.Outcome onPress(Model doc, Level plan, PlanView view, PlanController act, HitResult hit) {
        // This onPress overload reports the press as handled but the command as not finished.
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public HitResult.HitType[] getHandles() {
        return new HitResult.HitType[]{HitResult.HitType.DIM_SCOPE};
    }

    @Override
    public HitResult.ItemFilter getHandleKind() {
        return scopeFilter;
    }

    @Override
    public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
        // Writes into hit[0], so the caller must pass an array with at least one slot.
        hit[0] = HitResult.forType(HitResult.HitType.DIM_SCOPE, new NullElement(), new AcceptCommand() {
            @Override
            public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
                act.applyTarget(HitResult.forDimension(dimension, 0.0), true);
                return true;
            }
        });
        view.setHighlight(dimension.anchorB, true);
        // The snapper is null when the document is not enabled. createDragger receives it on each
        // drag.
        snapper = doc.isEnabled() ? PathVisitors.visibleItemsVisitor(dimension, plan, doc, view) : null;
        return false;
    }

    /**
     * Every accepted position moves anchor C when useAnchorC is set, otherwise anchor B.
     */
    private static PositionFinder<Void> createDragger(final Dimension dimension, Snapper h, final boolean useAnchorC) {
        return new PositionFinder<Void>(null, h) {
            @Override
            protected void moveTo(Void anchor, double x, double y) {
                if (useAnchorC) {
                    dimension.anchorC.onPointer(anchor, x, y);
                } else {
                    dimension.anchorB.onPointer(anchor, x, y);
                }
            }
        };
    }

    @Override
    public boolean onClick(PlanController act, Model doc, Level plan, PlanView view, double pointercoordX, double pointercoordY) {
        // Clearing the dragger means a later drag end without a new pick falls back to the parent.
        dragger = null;
        return super.onClick(act, doc, plan, view, pointercoordX, pointercoordY);
    }

    @Override
    public boolean onDrag(Model doc, Level plan, PlanView view, double prevX, double prevY, int pointercoordX, int pointercoordY) {
        HitResult hit = view.pick(pointercoordX, pointercoordY, HitResult.PointerAction.PRESS, null);
        // Nothing under the pointer drops the dragger and lets the parent handle the drag.
        if (hit == null) {
            dragger = null;
            return super.onDrag(doc, plan, view, prevX, prevY, pointercoordX, pointercoordY);
        }
        // Only anchor B or anchor C produce a dragger, and each one moves the hit anchor. A hit on
        // anything other than a corner handle keeps the previous dragger.
        if (hit.scope instanceof CornerHandle) {
            CornerHandle e = (CornerHandle) hit.scope;
            // A corner handle other than anchor B or C clears the dragger. Example: a hit on
            // anchor A sets it to null.
            dragger = e == dimension.anchorB || e == dimension.anchorC ?
                    MoveDimensionAreaAction.createDragger(dimension, snapper, e == dimension.anchorC) : null;
        }
        return false;
    }

    @Override
    public boolean onDragEnd(Model doc, Level p, PlanView view, double x, double y, int dx, int dy) {
        // With no dragger chosen, the parent decides the drag end; otherwise the found position is
        // shown as the overlay.
        if (dragger == null) {
            return super.onDragEnd(doc, p, view, x, y, dx, dy);
        } else {
            view.setOverlay(dragger.findPositionAt(x, y, view.bounds));
            view.refresh(false);
            return false;
        }
    }

    @Override
    public boolean draw(Canvas2 canvas, Viewport viewport, DisplayMode mode) {
        dimension.draw(canvas);
        return true;
    }

    private static class DimensionScopeFilter extends HitResult.ItemFilter {
        private final Dimension scope;

        private DimensionScopeFilter(Dimension scope) {
            this.scope = scope;
        }

        @Override
        public boolean accepts(CornerHandle edge) {
            // Compares by identity, so only edges whose room is this very dimension are handles.
            return edge.room == scope;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.command_moveDimArea;
    }
}
