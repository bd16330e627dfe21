/*
 * Command that moves a level up or down in the model's level order, with icon and title chosen by
 * direction. A non-negative level id given at construction picks the level; otherwise the current
 * level is used.
 */
package com.ml.planik.command;

import com.baas.tg302.R;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.List;

public final class LevelMoveAction extends DefaultCommand {
    private final int level;
    private final boolean up;

    public LevelMoveAction(int level, boolean up) {
        this.level = level;
        this.up = up;
    }

    @Override
    public int getIconRes() {
        return up ? R.drawable.ic_action_up : R.drawable.ic_action_down;
    }

    @Override
    public boolean onFinish(PlanController controller, Model model, Level level, PlanView view) {
        List<Level> levels = model.getLevels();
        if (this.level >= 0) {
            level = model.findLevel(this.level);
        }
        // Finishing is allowed only when levels exist and the target is not already at the end it
        // would move toward: the last level for up, the first for down.
        return !levels.isEmpty() && 
                (up ? !levels.get(levels.size() - 1).equals(level) : !levels.get(0).equals(level));
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] selection) {
        Level newLevel = model.moveLevel(this.level >= 0 ? this.level : level.getId(), up);
        view.setPlan(newLevel, false);
        controller.onFocus(true);
        view.refresh(true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return up ? R.string.command_level_up : R.string.command_level_down;
    }
}
