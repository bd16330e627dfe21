/*
 * Toolbar command that detaches the given styled label from its group, clears the controller's
 * current target and redraws the plan; its press always counts as handled.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteLabel extends DefaultCommand {
	private final StyledLabel label;

	public DeleteLabel(StyledLabel label) {
		this.label = label;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView plan, HitResult[] selection) {
		// A null parent is what detaches the label.
		label.setParent((ItemGroup) null);
		controller.applyTarget(null, false);
		plan.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_deleteLabel;
	}
}
