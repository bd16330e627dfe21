/*
 * Command that removes one dimension from the level's dimension collection and then clears the
 * controller's target. It shows the delete icon and the delete-dimension title.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class DeleteDimensionCommand extends DefaultCommand {
    private final Dimension dimension;

    public DeleteDimensionCommand(Dimension dim) {
        this.dimension = dim;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        level.dimensions.remove(dimension);
        // The target is cleared because the dimension it pointed to has been removed.
        controller.applyTarget((HitResult) null, false);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_deleteDim;
    }
}
