/*
 * Command that takes a door out of its wall's item index and marks everything built from it for
 * rebuilding. The wall holding the door is marked dirty, and so is the wall hit by the door's
 * geometry, when there is one. Dimensions around the door are redrawn and the target is cleared.
 */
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
    private final Door door;

    public DeleteDoorCommand(Door door) {
        this.door = door;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        door.getWall().getItemIndex().remove(door);
        door.getWall().markDirty();
        // The hit wall comes from the door's geometry after removal; it can be null, so it is
        // marked dirty only when present.
        final PlanPart parent = door.getGeometry(model, level).getHitWall();
        if (parent != null)
            parent.markDirty();

        level.drawDimensions(door, door);
        // Openings are marked for recomputing only when the door carries a non-blank tag.
        if (!GeometryUtils.isBlank(door.getTag())) {
            level.openings.markDirty();
        }

        controller.applyTarget((HitResult) null, false);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_deleteDoor_door;
    }
}
