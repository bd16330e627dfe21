/*
 * A one-shot command that splits a wall at the point kept by a point holder, redraws the
 * dimensions of the wall's floor and selects the corner at the wall's end.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.PointHolder;
import com.ml.planik.view.filter.HitResult;

/**
 * Split at the selected point
 */
public class SplitCommand extends DefaultCommand {
    
    private final Wall2 corner;
    private final PointHolder selector;

    public SplitCommand(final Wall2 wall, final PointHolder dialog) {
        this.corner = wall;
        this.selector = dialog;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_corner;
    }

    @Override
    public boolean onPress(PlanController controller, Model model,
            Level level, PlanView view, HitResult[] t) {
        // The point is read from the holder at press time, not at construction.
        final double[] p =  selector.getPoint();
        corner.splitAt(p, model);

        // After the split has changed the wall, dimensions for its floor are redrawn with no
        // anchor.
        level.drawDimensions(corner.getFloor(), Dimension.Anchor.NONE);
        // corner.end is read after splitAt and selected with the flag false, where AddPointCommand
        // passes true.
        controller.applyTarget(HitResult.forCorner(corner.end, 0), false);
        return true;
    }
    
    @Override
    public int getTitleRes() {
        return R.string.command_split;
    }
}
