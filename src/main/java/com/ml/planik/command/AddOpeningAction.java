/*
 * A command that either changes the type of a given opening or, when a wall and a point are set,
 * creates a new opening of that type and fits it into the free span of the wall. onPress chooses
 * the path. A non-null opening wins. Otherwise both point and wall must be non-null, or the press
 * does nothing beyond returning true. In both paths the affected opening is then made the
 * controller's target.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Sets the type of a wall opening, or adds a new opening to a wall.
 */
public final class AddOpeningAction extends DefaultCommand {
    private final Door opening;
    private final Door.Type openingType;
    private final Position point;
    private final PlanPart wall;

    public AddOpeningAction(Door opening, Door.Type openingType) {
        this.opening = opening;
        this.openingType = openingType;
        wall = null;
        point = null;
    }

    @Override
    public int getIconRes() {
        // The icon here and the title below are both chosen by openingType alone; a type not
        // listed yields 0 in each.
        switch (openingType) {
        case DOOR:
            return R.drawable.ic_action_door;
        case WINDOW:
            return R.drawable.ic_action_window;
        case HOLE:
            return R.drawable.ic_action_hole;
        default:
            return 0;
        }
    }

    @Override
    public int getTitleRes() {
        switch (openingType) {
        case DOOR:
            return R.string.command_addDoor_door;
        case WINDOW:
            return R.string.command_addDoor_window;
        case HOLE:
            return R.string.command_addDoor_hole;
        default:
            return 0;
        }
    }

    @Override
    public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
        if (this.opening != null) {
            opening.setType(openingType);
            // Making the retyped opening the target lets the controller pick it up; refresh(true)
            // then redraws the plan with the new type.
            act.applyTarget(HitResult.forDoor(opening, 0.0), false);
            view.refresh(true);
            return true;
        }
        if (point != null && wall != null) {
            // The opening starts at the position GeometryUtils.crossOfPoints gives for the point
            // and the wall's point. Its width comes from Door.create.
            Door opening = Door.create(openingType, wall, GeometryUtils.crossOfPoints(point, wall.getPoint()),
                    act.document);
            final Door prev = wall.getItemIndex().previousItem(opening);
            final Door next = wall.getItemIndex().nextItem(opening);
            // The opening must fit between the end of the previous item and the start of the next.
            // Example: prev at offset 100 with width 80 gives min 180; next at 400 gives max 400.
            // With no neighbour, the wall's ends bound it.
            final double min = prev == null ? 0 : prev.getOffset() + prev.getWidth();
            final double max = next == null ? wall.getLength() : next.getOffset();
            // The created offset is treated as the centre, so half the width is subtracted. Offset
            // 300 and width 90 give a start of 255, raised to min if it falls below.
            double w = opening.getOffset() - opening.getWidth() / 2.0;
            if (w < min)
                w = min;
            opening.setOffset(w);
            // The width is trimmed so the right edge stays at max. Example: start 360, width 90,
            // max 400 gives width 40.
            opening.setWidth(w + opening.getWidth() > max ? max - w : opening.getWidth());
            // The opening is added to the wall's index only after it has been clamped. markDirty
            // then flags the wall for recomputation.
            wall.getItemIndex().add(opening, wall);
            wall.markDirty();
            act.applyTarget(HitResult.forDoor(opening, 0.0), false);
        }
        return true;
    }
}
