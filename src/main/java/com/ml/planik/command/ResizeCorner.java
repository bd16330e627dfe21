/*
 * Door action that, when a drag ends, sets the door's mirror flags from whichever of its four
 * shape corners lies nearest the release point; a click only clears the level outline for doors
 * with a leaf, then redraws.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.furniture.SpringBase;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.view.PlanView;

/**
 * Picks the mirror of a door from its corner nearest to the touch.
 */
public final class ResizeCorner extends BaseInteractiveAction {
	private final Door wall;

	public ResizeCorner(Door wall) {
		this.wall = wall;
	}

	/**
	 * Applies the mirror of the corner nearest to the provided point.
	 */
	public static boolean applyNearestCorner(Door wall, double touchX, double touchY, Model model, Level level) {
		final SpringBase base = wall.getGeometry(model, level).impl;

		int minimalDistanceIndex = -1;
		double minimalDistance = Double.MAX_VALUE;
		// The strict less-than keeps the first index on ties; if every distance is NaN the index
		// stays -1, which both side tests read as top-left.
		for (int i = 0; i < 4; ++i) {
			Position cornerPosition = base.buildShape(ResizeCorner.isRightSide(i), ResizeCorner.isBottomSide(i));
			double currentDistance = GeometryUtils.squaredDistance(cornerPosition.x, cornerPosition.y, touchX, touchY);
			if (currentDistance < minimalDistance) {
				minimalDistance = currentDistance;
				minimalDistanceIndex = i;
			}
		}
		return wall.setMirror(ResizeCorner.isRightSide(minimalDistanceIndex),
				ResizeCorner.isBottomSide(minimalDistanceIndex));
	}

	/**
	 * Indices run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, so nearest corner 2
	 * gives setMirror(true, true).
	 */
	private static boolean isRightSide(int index) {
		return index == 1 || index == 2;
	}

	private static boolean isBottomSide(int index) {
		return index == 2 || index == 3;
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView plan, double xmm, double ymm) {
		if (wall.getDoorType().hasLeaf) {
			level.clearOutline();
		}
		plan.refresh(true);
		return true;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView plan, double xmm, double ymm, int pointerID, int button) {
		// Redraws only when setMirror returns true, marking leafed doors dirty first; the drag
		// result is always false.
		if (applyNearestCorner(wall, xmm, ymm, model, level)) {
			if (wall.getDoorType().hasLeaf) {
				wall.markDirty();
			}
			plan.refresh(false);
		}
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return !wall.getDoorType().hasLeaf;
	}
}
