/*
 * A one-shot command that unlocks the labels of an item group, selects that group again through
 * its own hit result and redraws the view.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/** 
 * Remove locks from labels
 */
public final class UnlockLabelsCommand extends DefaultCommand {

    private final ItemGroup labels;

    public UnlockLabelsCommand(ItemGroup label) {
        this.labels = label;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_lock;
    }

    @Override
    public boolean onPress(PlanController controller, Model model,
            Level level, PlanView view, HitResult[] t) {
        // The labels are unlocked first, and only then is the group's hit result fetched and
        // applied with the flag false; refresh(true) follows.
        labels.unlockLabels();
        controller.applyTarget(labels.getHitResult(), false);
        view.refresh(true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_unlock_labels;
    }
}
