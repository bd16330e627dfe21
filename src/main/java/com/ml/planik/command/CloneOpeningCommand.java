/*
 * Copies a styled label into the level's label list and places it beside the original. The
 * original's bounding box is measured first. The copy is dragged to 20 past that box's right edge
 * at its vertical center, attached to the nearest room and selected.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class CloneOpeningCommand extends DefaultCommand {
	private final StyledLabel opening;

	public CloneOpeningCommand(StyledLabel opening) {
		this.opening = opening;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		BoundingBox bb = new BoundingBox();
		opening.accept(bb, view.getUnit(), plan);
		StyledLabel copy = new StyledLabel(plan.labels, opening, model, IdGenerator.DEFAULT);
		plan.labels.getLabels().add(copy);
		copy.setMoveLocked(false);
		// Center x plus half the width gives the right edge, e.g. center 100 and width 40 put the
		// copy at x 160.
		copy.dragTo(bb.getCenterX() + bb.getWidth() / 2 + 20, bb.getCenterY());
		RoomLabelAction.attachToNearest(copy, plan, view.getModelPadding());
		controller.applyTarget(HitResult.forLabel(copy), false);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_stuff_clone;
	}
}
