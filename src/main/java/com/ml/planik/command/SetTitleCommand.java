/*
 * Passes a label's text, formatted for the view's unit and the current level, to the model's
 * hashString, then shows a confirmation toast with no format arguments.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class SetTitleCommand extends DefaultCommand {
	private final StyledLabel title;

	public SetTitleCommand(StyledLabel title) {
		this.title = title;
	}
	@Override
	public int getIconRes() {
		return R.drawable.ic_action_setprimary;
	}

	@Override
	public boolean onPress(PlanController controller, Model ab1, Level w1,
			PlanView c_, HitResult[] b_s) {
		// The text depends on the unit in force at press time.
		ab1.hashString(title.getText(c_.getUnit(), w1));
		controller.showMessage(R.string.command_setTitle_toast, false, new String[0]);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_setTitle;
	}
}
