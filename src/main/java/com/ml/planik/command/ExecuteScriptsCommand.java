/*
 * Runs a list of marking scripts against the model. Targets are collected once, keyed by integer,
 * and every script is parsed, resolved against that same map and flushed in array order. The view
 * refreshes once, after all scripts have run.
 */
package com.ml.planik.command;

import com.ml.planik.marking.Marking;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.XmlElement;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.Map;

public class ExecuteScriptsCommand extends DefaultCommand {
	private final String[] scripts;

	public ExecuteScriptsCommand(String[] scripts) {
		this.scripts = scripts;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		Map<Integer, XmlElement> targets  = Marking.collectTargets(model);
		for (String i : scripts) {
			Marking.parse(i).resolve(targets).flush();
		}
		view.refresh(true);
		return true;
	}
}
