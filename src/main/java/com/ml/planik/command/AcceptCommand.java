/*
 * Command with the accept icon that finishes on its first press without changing the model, level
 * or view; its title reuses the no-command string.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Command that finishes at once without changes.
 */
public class AcceptCommand extends DefaultCommand {

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_accept;
	}

	@Override
	public boolean onPress(PlanController pointerListener, Model model, Level floor, PlanView c, HitResult[] hitResults) {
		// Returning true on press is what finishing at once means here.
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_nocommand;
	}
}
