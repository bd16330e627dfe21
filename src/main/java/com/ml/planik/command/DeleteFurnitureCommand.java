package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Element;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.furniture.Shape;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteFurnitureCommand extends DefaultCommand {

    private final Shape furniture;

    public DeleteFurnitureCommand(Shape furniture) {
        this.furniture = furniture;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean execute(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {

        deleteFurniture(furniture, level);
        // Openings are cleared after every furniture deletion.
        level.openings.clear();

        controller.applyTarget((HitResult) null, false);
        view.selectWithRefresh((Element) null, false);
        return true;
    }

    /**
     * Shared with DeleteAllCommand. The change is signalled before the shape leaves its plan, and
     * attachTo runs with the same reason after removal.
     */
    public static void deleteFurniture(final Shape furniture, Level level) {
        furniture.onChanged(level, Element.ChangeReason.DELETE_FURNITURE);
        furniture.getPlan().remove(furniture);
        furniture.attachTo(level, Element.ChangeReason.DELETE_FURNITURE);
    }

    @Override
    public int getTitle() {
        return R.string.command_stuff_delete;
    }
}
