/*
 * Clones a room onto the current level or onto one the user picks. With several levels and no
 * target, onPress only opens a level chooser that installs a new command carrying the chosen
 * level. On the same level the copy is built at the free corner from AddRoomCommand.computeBounds.
 * On another level it is built with zero shifts, and moveRoom relocates it if the RoomPositioner
 * finder reports it constrained. The copy is then added, its dimensions drawn and selected, and
 * the view switched and centered on it.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.command.attach.RoomPositioner;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class CloneRoomCommand extends DefaultCommand {
	private final Room room;
	private final Level targetPlan;

	public CloneRoomCommand(Room room) {
		this(room, null);
	}

	public CloneRoomCommand(Room room, Level targetPlan) {
		this.room = room;
		this.targetPlan = targetPlan;
	}

	/**
	 * Returns true when the room was moved beside the level's rooms, and false when the finder
	 * does not report it constrained. When x2 and y2 are both 0, no trial position is tried before
	 * the check.
	 */
	public static boolean moveRoom(Room room, Model model, Level plan, PlanView view, double x2, double y2) {
		PositionFinder pf = RoomPositioner.find(room, model, plan, null);
		pf.enabled = false;
		if (x2 != 0 || y2 != 0) {
			pf.findPositionAt(x2 + room.getOffsetX(), y2 + room.getOffsetY(), view.bounds);
		}
		if (pf.isConstrained()) {
			// blocked: move the room beside the existing rooms of the level
			double[] bounds = AddRoomCommand.computeBounds(model, plan, view, false);
			BoundingBox bb = room.getBounds(model, plan);
			// The free corner is turned into a value relative to the room's offset by adding the
			// offset and subtracting the box minimum, e.g. corner 500, offset 200, min x 180 gives
			// 520.
			pf.findPositionAt(bounds[0] + room.getOffsetX() - bb.getMinX(), bounds[1] + room.getOffsetY() - bb.getMinY(), view.bounds);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		if (model.getLevelCount() > 1 && targetPlan == null) {
			Platform.dialogs.showLevelChooser(model, new DialogService.ItemChoiceCallback() {
				@Override
				public void onChoose(Level item) {
					controller.setTool(new CloneRoomCommand(room, item));
				}
			});
			return true;
		}

		final Level target;
		Room clone;
		if (targetPlan != null && targetPlan != plan) {
			target = targetPlan;
			clone = new Room(room, false, 0, 0, target, IdGenerator.DEFAULT);
			moveRoom(clone, model, target, view, 0, 0);
		} else {
			target = plan;
			double[] bounds = AddRoomCommand.computeBounds(model, plan, view, false);
			clone = new Room(room, true, bounds[0], bounds[1], plan, IdGenerator.DEFAULT);
		}
		clone.setSelectable(false);
		target.addRoom(clone);
		controller.onFocus(true);
		target.openings.markDirty();
		// The bounds are read before any level switch, and the view is centered on them only after
		// that switch.
		BoundingBox viewBounds = clone.getBounds(model, target);
		target.drawDimensions(clone, Dimension.Anchor.NONE);
		controller.applyTarget(HitResult.forRoom(clone), false);
		if (target != plan) {
			view.setPlan(model.selectLevel(target.getId()), false);
		}
		view.centerOn(viewBounds.getCenterX(), viewBounds.getCenterY());
		view.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_stuff_clone;
	}
}
