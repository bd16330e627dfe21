/*
 * Command that removes one room from the current level, clears the controller's target and
 * refocuses it; the press always counts as handled.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteRoom extends DefaultCommand {
	private final Room room;

	public DeleteRoom(Room room) {
		this.room = room;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView plan, HitResult[] selection) {
		// The level passed to onPress must be non-null; the room is removed from it.
		level.removeRoom(room);
		controller.applyTarget(null, false);
		controller.onFocus(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_deleteRoom;
	}
}
