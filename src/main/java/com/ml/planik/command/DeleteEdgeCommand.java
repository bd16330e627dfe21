/*
 * Command that deletes a wall visually while keeping it in the plan. It empties the wall's items
 * and fills its whole length with one hole from floor to level height, then hands that hole back
 * as the result target.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class DeleteEdgeCommand extends DefaultCommand {

    private final Wall2 edge;

    public DeleteEdgeCommand(Wall2 edge) {
        this.edge = edge;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        // Clearing first drops every item on the wall, so the new hole ends up as its only item.
        edge.getItemIndex().clear();
        // the wall is replaced by a hole spanning its whole length
        Door hole = new Door(IdGenerator.DEFAULT.next(), Door.Type.HOLE, edge, edge
                .getLength(), 0, level.getHeight(), 0, 2);
        edge.getItemIndex().add(hole, edge);
        edge.markDirty();
        // The hole goes back through result[0] so the caller can target it next.
        result[0] = HitResult.forDoor(hole, 0);
        view.refresh(true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_deleteEdge;
    }
}
