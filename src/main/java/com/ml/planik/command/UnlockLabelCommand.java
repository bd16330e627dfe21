/*
 * Command bound to a single styled label, shown with the unlock icon and the label-lock title;
 * pressing it changes only that label's lock state and the controller's target, and always returns
 * true.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class UnlockLabelCommand extends DefaultCommand {

	private final StyledLabel label;

	public UnlockLabelCommand(StyledLabel label) {
		this.label = label;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_unlock;
	}
	
	/**
	 * Sets the label's lock flag and selects the label; no
	 * history is saved here.
	 */
	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView planView, HitResult[] selection) {
		label.setLocked(true);
        controller.applyTarget(HitResult.forLabel(label), false);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_lock_label;
	}
}
