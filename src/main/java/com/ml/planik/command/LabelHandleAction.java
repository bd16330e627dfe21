/*
 * Drags a styled label's handle: each drag update places the handle at the pointer minus the press
 * offset plus the handle's position at construction. A click reattaches the owning label to the
 * nearest fixture or room and refreshes the view.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;

public final class LabelHandleAction extends BaseInteractiveAction {
    private final StyledLabel.Handle labelHandle;
    private final double offsetX;
    private final double offsetY;
    private final double fromX;
    private final double fromY;

    public LabelHandleAction(StyledLabel.Handle labelHandle, double offsetX, double offsetY) {
        this.labelHandle = labelHandle;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.fromX = labelHandle.getX();
        this.fromY = labelHandle.getY();
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
        RoomLabelAction.attachToNearest(labelHandle.getOwner(), level, view.getModelPadding());
        view.refresh(true);
        return true;
    }

    @Override
    public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int dragX, int dragY) {
        // E.g. a handle first at (10, 20), pressed with offset (12, 22) and dragged to (15, 25),
        // lands at (13, 23).
        labelHandle.setPosition(x - offsetX + fromX, y - offsetY + fromY);
        view.refresh(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

}
