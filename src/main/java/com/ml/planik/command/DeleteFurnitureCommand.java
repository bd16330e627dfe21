/*
 * Command that deletes one furniture shape, then marks openings dirty, clears the target and the
 * view's tool selection. Its static deleteFurniture holds the removal steps and is also used by
 * DeleteAllCommand.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteFurnitureCommand extends DefaultCommand {

    private final Shape furniture;

    public DeleteFurnitureCommand(Shape furniture) {
        this.furniture = furniture;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {

        deleteFurniture(furniture, level);
        level.openings.markDirty();

        controller.applyTarget((HitResult) null, false);
        view.selectWithRefresh((com.ml.planik.model.Tool) null, false);
        return true;
    }

    /**
     * Notifies the shape of a DELETE_FURNITURE action, removes it from its plan's points, then
     * calls attachTo with the same action. This order means onChanged runs while the shape is
     * still in its plan.
     */
    public static void deleteFurniture(final Shape furniture, Level level) {
        furniture.onChanged(level, com.ml.planik.model.Tool.ToolAction.DELETE_FURNITURE);
        furniture.getPlan().removePoint(furniture);
        furniture.attachTo(level, com.ml.planik.model.Tool.ToolAction.DELETE_FURNITURE);
    }

    @Override
    public int getTitleRes() {
        return R.string.command_stuff_delete;
    }
}
