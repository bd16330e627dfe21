/*
 * Command that removes one handle, chosen by index, from a resizable furniture curve. It then
 * targets that same curve, so the shape stays under edit after the point disappears.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class DeleteCurvePointCommand extends DefaultCommand {
    private final ResizableFurniture curve;
    /**
     * Index of the handle to remove, fixed when the command is built; it must still name a handle
     * of the curve at press time.
     */
    private final int index;

    public DeleteCurvePointCommand(int index, ResizableFurniture curve) {
        this.index = index;
        this.curve = curve;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        curve.removeHandle(index);
        // Targets the curve itself, with hit index 0, rather than the handle that was just
        // removed.
        controller.applyTarget(HitResult.forFurniture(curve, 0), true);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_stuff_curveshape_deletepoint;
    }
}
