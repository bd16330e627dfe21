/*
 * Applies scroll input to a single option. Each value is truncated to an int and stored through
 * the option with the document, then the view is refreshed and the scroll is not reported as
 * handled.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Option;
import com.ml.planik.view.PlanView;

public final class OptionCommand extends PointerCommand {
	private final Option setting;

	public OptionCommand(Option setting) {
		this.setting = setting;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public boolean onScroll(Model model, Level plan, PlanView view, PlanController controller, double value) {
	    setting.setValue((int) value, controller.document);
		view.refresh(false);
		return false;
	}
}
