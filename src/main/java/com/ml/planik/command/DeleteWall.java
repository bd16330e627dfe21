/*
 * Command that deletes one wall: it removes the wall from its owner's list, invalidates the
 * level's openings for it, clears its doors, drops it from the selection, marks the level dirty,
 * redraws dimensions with the wall as both ends and clears the controller's target.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Wall;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteWall extends DefaultCommand {
	private final Wall wall;

	public DeleteWall(Wall wall) {
		this.wall = wall;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView plan, HitResult[] selection) {
		wall.getOwner().walls.remove(wall);
		level.openings.invalidateFor(wall);
		wall.getDoors().clear();
		level.selection.remove(wall);
		level.markDirty();
		level.drawDimensions(wall, wall);
		controller.applyTarget(null, false);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_deleteWall;
	}
}
