/*
 * Command that removes a level from the model, puts the level that removeLevel returns on the plan
 * view, refocuses the controller and redraws; onFinish lets it complete only while more than one
 * level remains.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteLevel extends DefaultCommand {

	/**
	 * Negative means no fixed index was given.
	 */
	private final int levelIndex;

	public DeleteLevel(int level) {
		this.levelIndex = level;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean onFinish(PlanController controller, Model model, Level level, PlanView plan) {
		return model.getLevelCount() > 1;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView plan, HitResult[] selection) {
		// With neither a level nor an index there is nothing to remove, yet the press still counts
		// as handled.
		if (level == null && levelIndex < 0)
			return true;
		
		// A non-negative index takes precedence; otherwise level.getId() is the index removed.
		// The result is then selected.
		plan.setPlan(model.removeLevel(levelIndex >= 0 ? levelIndex : level.getId()), true);
		controller.onFocus(true);
		plan.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_level_delete;
	}
}
