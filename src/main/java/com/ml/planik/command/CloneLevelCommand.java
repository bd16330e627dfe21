/*
 * Copies a level under a name from AddLevelCommand.levelName, adds it to the model, shows it and
 * refreshes the view. The level given to the constructor is copied; when that is null, the level
 * passed to onPress is copied instead.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class CloneLevelCommand extends DefaultCommand {
	private final Level plan;

	public CloneLevelCommand(Level plan) {
		this.plan = plan;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level currentPlan, PlanView view, HitResult[] scopes) {
		currentPlan = plan == null ? currentPlan : plan;
		String name = AddLevelCommand.levelName(model, currentPlan);
		Level p = new Level(currentPlan, name, IdGenerator.DEFAULT);
		view.setPlan(model.addLevel(p, true), true);
		view.refresh(true);
		controller.onFocus(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_stuff_clone;
	}
}
