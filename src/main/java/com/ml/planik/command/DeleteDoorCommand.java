package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DeleteDoorCommand extends DefaultCommand {
    /**
     * The field shares its type's name; in expressions such as Door.getWall() Java resolves Door
     * to this field.
     */
    private final Door Door;

    public DeleteDoorCommand(Door door) {
        Door = door;
    }

    @Override
    public int getFlags() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        // The door leaves its wall's list first, and the wall is marked dirty. Then the parent
        // part of the door's geometry, when present, is marked dirty as well.
        Door.getWall().getItemIndex().add(Door);
        Door.getWall().markDirty();
        final PlanPart parent = Door.getGeometry(model, level).getHitWall();
        if (parent != null)
            parent.markDirty();

        level.drawDimensions(Door, Door);
        // Openings are cleared only for a door with a non-blank description.
        if (!GeometryUtils.isBlank(Door.getDescription())) {
            level.openings.markDirty();
        }

        controller.applyTarget((HitResult) null, false);
        return true;
    }

    @Override
    public int getOrder() {
        return R.string.command_deleteDoor_door;
    }
}
