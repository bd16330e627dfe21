/*
 * Duplicates a furniture shape on the current level or on a level the user picks. With more than
 * one level and no target yet, onPress only opens a level chooser. The chooser's callback installs
 * a new command carrying the chosen level as the controller's tool. Then the shape is duplicated,
 * snapped into a room, selected and attached to the level.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class CloneFurnitureCommand extends DefaultCommand {
	private final Shape furniture;
	private final Level targetPlan;

	public CloneFurnitureCommand(Shape furniture) {
		this(furniture, null);
	}

	public CloneFurnitureCommand(Shape furniture, Level targetPlan) {
		this.furniture = furniture;
		this.targetPlan = targetPlan;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		if (model.getLevelCount() > 1 && targetPlan == null) {
			Platform.dialogs.showLevelChooser(model, new DialogService.ItemChoiceCallback() {
				@Override
				public void onChoose(Level item) {
					controller.setTool(new CloneFurnitureCommand(furniture, item));
				}
			});
			return true;
		}
		// Picking the current level counts as no move. duplicateOffset then gets 0 for another
		// level and 1 for the same level.
		boolean moveToLevel = targetPlan != null && targetPlan != plan;
		if (moveToLevel) {
			plan = targetPlan;
		}
		Shape clone = furniture.duplicateOffset(plan, moveToLevel ? 0 : 1);
		FurniturePlaceTool.snapToRoom(clone, plan);
		controller.applyTarget(HitResult.forFurniture(clone, 0), false);
		if (moveToLevel) {
			// The view switches level only after the clone is selected and before it is attached.
			view.setPlan(model.selectLevel(plan.getId()), false);
		}
		clone.attachTo(plan, com.ml.planik.model.Tool.ToolAction.CLONE_FURNITURE);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_stuff_clone;
	}
}
