/*
 * Marks a styled label as primary and makes it the controller's target through a label hit result.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class SetPrimaryCommand extends DefaultCommand {
	private final StyledLabel style;

	public SetPrimaryCommand(StyledLabel style) {
		this.style = style;
	}
	@Override
	public int getIconRes() {
		return R.drawable.ic_action_setprimary;
	}

	@Override
	public boolean onPress(PlanController controller, Model ab1, Level w1,
			PlanView c_, HitResult[] b_s) {
		// The flag is set before the label becomes the target.
		style.setPrimary(true);
		controller.applyTarget(HitResult.forLabel(style), false);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_setprimary;
	}
}
