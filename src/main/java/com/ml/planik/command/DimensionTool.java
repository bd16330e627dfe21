/*
 * Lets the user draw a dimension line on the plan by dragging. onPress resets the state, records
 * whether the controller could redo, and installs a cancel command. onDrag creates a fresh
 * dimension, snaps its first side to the pointer and builds a PositionFinder for the second side.
 * onDragEnd moves the second side toward the pointer and shows the finder's overlay. onClick
 * selects the finished dimension, or drops it if it is shorter than 1. onDrag reads the controller
 * stored by onPress, so a press must come before any drag.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.attach.Snapper;
import com.ml.planik.a.shape.Unbounded;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallSegment.EdgeIntersections;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.filter.HitResult.HitType;

public class DimensionTool extends BaseInteractiveAction {
	private Dimension target;
	private PositionFinder<EdgeIntersections> dragger;
	private Snapper snapper;
	private PlanController controller;
	/**
	 * Records whether the controller could redo when the press began; onClick and onUpdate call
	 * redo only when it is set.
	 */
	private boolean wasModified;
	/**
	 * Shared by every first-side snap in onDrag and never reset: it rejects index 2 until the
	 * first onDrag runs, then holds -1, so no non-negative index is rejected on later snaps.
	 */
	private final ExcludedIndexFilter filter = new ExcludedIndexFilter();

	private static final class ExcludedIndexFilter extends PositionFinder.IndexFilter {
		int excluded = 2;

		@Override
		public boolean accepts(int i) {
			return i != excluded;
		}
	}

	@Override
	public void onUpdate(Level level, PlanController controller) {
		if (wasModified) {
			controller.redo();
		}
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
		// A null target means no drag happened, so the selection is cleared; a dimension shorter
		// than 1 is removed from the level instead of being selected.
		if (target == null) {
			controller.applyTarget((HitResult) null, true);
		} else if (target.getLength() < 1) {
			level.dimensions.remove(target);
			view.refresh(true);
		} else {
			controller.applyTarget(HitResult.forDimension(target, 0), true);
		}
		if (wasModified) {
			controller.redo();
		}
		return true;
	}
	
	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
		this.controller = controller;
		target = null;
		wasModified = controller.canRedo();
		result[0] = new HitResult(0, HitType.DRAWING_DIM, new NullElement(), new AcceptCommand() {	
			@Override
			public int getIconRes() {
				return R.drawable.ic_action_remove;
			}
			
			@Override
			public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] addDim) {
				controller.applyTarget((HitResult) null, true);
				return true;
			}
			
			@Override
			public int getTitleRes() {
				return android.R.string.cancel;
			}
			
			public boolean isCancel() {
				return true;
			}
		});
		return false;
	}

	@Override
	public boolean onDrag(Model model, Level level, PlanView view, double tx, double ty, int downX, int downY) {
		// A new dimension is built on every drag event, and its sideA is placed at the snapped
		// pointer position.
		target = DimensionAction.createDimension(0, 0, model, level, controller.document);
		snapper = DragTool.createDragPreview(target.sideA, model, level, view.bounds, view.gridVisible);
		Snapper.HitResult dragTarget = new Snapper.HitResult();
		// The snapper receives tx in the distance field and ty in the x field, and sideA.onPointer
		// reads both back from those same fields.
		dragTarget.distance = tx;
		dragTarget.x = ty;
		if (snapper != null) {
			snapper.snap(dragTarget, view.bounds, filter, Unbounded.UNBOUNDED);
		}
		target.sideA.onPointer(new EdgeIntersections(target.sideA), dragTarget.distance, dragTarget.x);
		dragger = new PositionFinder<EdgeIntersections>(new EdgeIntersections(target.sideB), DragTool.createDragPreview(target.sideB, model, level, view.bounds, view.gridVisible)) {
			@Override
			protected void moveTo(EdgeIntersections position, double distance, double offset) {
				target.sideB.onPointer(position, distance, offset);
			}
			
			@Override
			public boolean isConstrained() {
				// The finder reports itself constrained while the dimension is shorter than 1.
				return target.getLength() < 1;
			}
		};
		filter.excluded = -1;
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView view, double tx, double ty, int downX, int downY) {
		if (target == null) {
			return false;
		}
		// findPosition starts from sideB's current point and moves toward (tx, ty) through moveTo,
		// which updates sideB; its result becomes the view overlay.
		view.setOverlay(dragger.findPosition(target.sideB.getX(), target.sideB.getY(), tx, ty, view.bounds));
		view.refresh(true);
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}
}
