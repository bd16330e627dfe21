/*
 * Adds a new level to the model when pressed, naming it from the current level count. It then
 * switches the view to the level returned by the model, gives the controller focus and refreshes
 * the view.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class AddLevelCommand extends DefaultCommand {

	/**
	 * Picks a floor name from the level count, shifted up by one when there is exactly one level
	 * and the given level's label is "1st floor". For example, a count of 1 with that label
	 * reaches case 2, the second-floor string. The unshifted count is always the format argument,
	 * and a shifted count of 4 or more uses the generic floor string.
	 */
	static String levelName(Model model, Level newLevel) {
        int name;
        int i = (model.getLevelCount() == 1 && "1st floor".equals(newLevel.getLabel()))? 1 : 0;

        switch (i + model.getLevelCount()) {
        case 0:
            name = R.string.default_groundfloor;
            break;
        case 1:
            name = R.string.default_firstfloor;
            break;
        case 2:
            name = R.string.default_secondfloor;
            break;
        case 3:
            name = R.string.default_thirdfloor;
            break;
        default:
            name = R.string.default_nfloor;
            break;
        }
        return Platform.resources.format(name, String.valueOf(model.getLevelCount()));
    }

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_addlevel;
	}

	@Override
    public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
		String levelName = levelName(model, plan);
		Level newLevel = new Level(Integer.MAX_VALUE, levelName, model);
		view.setPlan(model.addLevel(newLevel, true), true);
		controller.onFocus(true);
		view.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_level_add;
	}
}
