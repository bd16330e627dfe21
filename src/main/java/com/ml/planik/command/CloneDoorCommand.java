/*
 * Copies a door into the first wall gap wide enough to hold it. findFreeOffset walks the wall's
 * items in index order, testing the gap before each item and then the gap up to the wall's length.
 * onPress tries the door's own wall first, then each other Wall2 edge of the room, then each other
 * Wall of the room. The copy goes into the first gap that fits, and the view is centered on it and
 * selects it. If no gap fits, an error message is shown.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class CloneDoorCommand extends DefaultCommand {
	private final Door door;

	public CloneDoorCommand(Door door) {
		this.door = door;
	}

	// offset for the door in the gap from offset to end, or -1 if it does not fit
	private double fitOffset(double offset, double end) {
		// A gap exactly as wide as the door keeps the offset. A gap more than 5 wider moves the
		// door 5 in, e.g. offset 100, end 200, width 80 gives 105.
		double spaceBetweenDoors = end - offset;
		if (spaceBetweenDoors >= door.getWidth()) {
			if (spaceBetweenDoors - door.getWidth() > 5) {
				offset += 5;
			}
		} else {
			offset = -1;
		}
		return offset;
	}

	// offset to place the door to
	private double findFreeOffset(PlanPart w) {
		// Each gap runs from the previous item's right edge (0 for the first item) to the next
		// item's offset.
		double offset = 0;
		for (Door i : w.getItemIndex().items()) {
			double fit = fitOffset(offset, i.getOffset());
			if (fit >= 0) {
				return fit;
			}
			offset = i.getRight();
		}
		return fitOffset(offset, w.getLength());
	}

	private boolean placeDoor(double offset, PlanPart w, PlanController controller, Model model, Level plan, PlanView view) {
		// The copy is unlocked for moving whatever the source's lock state. A copy with a
		// non-blank tag also marks the level's openings dirty.
		Door clone = new Door(door, w, IdGenerator.DEFAULT);
		clone.setMoveLocked(false);
		clone.setOffset(offset);
		w.getItemIndex().add(clone, w);
		w.markDirty();
		if (!GeometryUtils.isBlank(clone.getTag())) {
			plan.openings.markDirty();
		}
		BoundingBox bbox = clone.getBounds(model, plan);
		view.centerOn(bbox.getCenterX(), bbox.getCenterY());
		controller.applyTarget(HitResult.forDoor(clone, 0), false);
		return true;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		PlanPart w = door.getWall();

		double offset = findFreeOffset(w);
		if (offset >= 0) {
			return placeDoor(offset, w, controller, model, plan, view);
		}

		// The source wall has no room, so the search moves to the room owning that wall. It skips
		// the source wall itself and tries Wall2 edges before Wall entries.
		Room r = null;
		if (w instanceof Wall2) {
			r = ((Wall2) w).getFloor();
		} else if (w instanceof Wall) {
			r = ((Wall) w).getOwner();
		}
		if (r != null) {
			for (Wall2 e : r.edges) {
				if (e == w) {
					continue;
				}
				offset = findFreeOffset(e);
				if (offset >= 0) {
					return placeDoor(offset, e, controller, model, plan, view);
				}
			}
			for (Wall a : r.walls) {
				if (a == w) {
					continue;
				}
				offset = findFreeOffset(a);
				if (offset >= 0) {
					return placeDoor(offset, a, controller, model, plan, view);
				}
			}
		}

		// Failure still returns true, after the message is shown.
		controller.showMessage(R.string.command_clone_door_error, true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_clone_door;
	}
}
