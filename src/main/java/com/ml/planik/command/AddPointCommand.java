/*
 * A one-shot command that moves a point of a curve shape to the position kept by a point holder,
 * then selects the curve again as furniture. As a DefaultCommand it is not persistent, and its
 * pointer responses are fixed.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.PointHolder;
import com.ml.planik.view.filter.HitResult;

/**
 * Add point to a curve
 */
public class AddPointCommand extends DefaultCommand {

    private final CurveShape curve;
    private final PointHolder pointSelector;

    public AddPointCommand(final CurveShape curve, final PointHolder dialog) {
        this.curve = curve;
        this.pointSelector = dialog;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_corner;
    }

    @Override
    public boolean onPress(PlanController controller, Model model,
            Level level, PlanView view, HitResult[] t) {
        // The holder given to the constructor supplies the position. The curve is changed first
        // and only then selected again at index 0 with the flag true.
        curve.movePoint(pointSelector);
        controller.applyTarget(HitResult.forFurniture(curve, 0), true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_stuff_curveshape_addpoint;
    }

}
