/*
 * Command that removes one wall corner from its plan, redraws that plan's dimensions and clears
 * the current target. Its toolbar entry uses the delete icon and the delete-corner title.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteCornerCommand extends DefaultCommand {
    private final Corner corner;

    public DeleteCornerCommand(Corner corner) {
        this.corner = corner;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        corner.remove(false);
        // Dimensions are redrawn only after the corner is gone, so they are built from the changed
        // outline of the corner's plan.
        level.drawDimensions(corner.getPlan(), Dimension.Anchor.NONE);
        // The target is cleared because the corner that was targeted no longer exists.
        controller.applyTarget((HitResult) null, false);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_deleteCorner;
    }
}
