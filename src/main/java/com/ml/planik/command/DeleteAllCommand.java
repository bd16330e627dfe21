/*
 * Deletes every furniture shape on the current level in one press, then marks openings dirty,
 * clears the controller's target and the view's tool selection, and redraws. Each shape goes
 * through the shared removal steps in DeleteFurnitureCommand.deleteFurniture.
 */
package com.ml.planik.command;

import java.util.ArrayList;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class DeleteAllCommand extends DefaultCommand {

    public DeleteAllCommand() {
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        // Iterates over a snapshot, because each deletion may change the level's item collection
        // while the loop runs.
        for (Shape elem : new ArrayList<Shape>(level.items.getAll())) {
            DeleteFurnitureCommand.deleteFurniture(elem, level);
        }
        level.openings.markDirty();
        controller.applyTarget((HitResult) null, false);
        view.selectWithRefresh((com.ml.planik.model.Tool) null, false);
        view.refresh(true);
        return true;
    }

}
