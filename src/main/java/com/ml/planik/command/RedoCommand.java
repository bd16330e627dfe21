/*
 * A redo command whose onFinish reports whether the controller has history to redo and whose
 * onPress only refreshes the view.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class RedoCommand extends DefaultCommand {
	@Override
	public int getIconRes() {
		return R.drawable.ic_action_redo;
	}

	@Override
	public boolean onFinish(PlanController controller, Model m,
			Level level, PlanView view) {
		// The result is controller.canRedoHistory(), unchanged.
		return controller.canRedoHistory();
	}

	@Override
	public boolean onPress(PlanController controller, Model m,
			Level level, PlanView view, HitResult[] hits) {
		// No history step runs here; the press redraws the view and returns true.
		view.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_redo;
	}

}
