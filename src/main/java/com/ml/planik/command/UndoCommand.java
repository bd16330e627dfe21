/*
 * A command whose onFinish reports whether the controller can undo, and whose press only redraws
 * the view.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Undo last changes
 */
public final class UndoCommand extends DefaultCommand {

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_undo;
    }

    @Override
    public boolean onFinish(PlanController controller, Model model,
            Level level, PlanView view) {
        // The result comes straight from canUndo, so it is false when there is nothing to undo.
        return controller.canUndo();
    }

    @Override
    public boolean onPress(PlanController controller, Model model,
            Level level, PlanView view, HitResult[] t) {
        // Changes no model state itself and passes true to refresh.
        view.refresh(true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_undo;
    }
}
