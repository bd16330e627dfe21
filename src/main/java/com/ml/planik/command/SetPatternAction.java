/*
 * Command that toggles one Toggleable element and then refreshes the view. Its toolbar entry shows
 * the dash icon and the set-pattern title.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Toggleable;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class SetPatternAction extends DefaultCommand {

    private final Toggleable wall;

    public SetPatternAction(Toggleable wall) {
        this.wall = wall;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_dash;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        // The toggle flips the element's own state, so pressing the command twice brings it back
        // to how it started.
        wall.toggle();
        view.refresh(true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_setPattern;
    }
}
