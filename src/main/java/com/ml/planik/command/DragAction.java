/*
 * Pans the plan view's camera while the pointer is dragged and finishes with a full refresh on
 * click; trigger events are never consumed, and the action reports itself as repeatable.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;

public class DragAction extends BaseInteractiveAction {

    protected int anchorX;
    protected int anchorY;
    
    public DragAction(int downX, int downY) {
        this.anchorX = downX;
        this.anchorY = downY;
    }

    @Override
    public boolean onEvent(Tool.Trigger trigger) {
        return false;
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level,
                           PlanView view, double x, double y) {
        view.refresh(true);
        return true;
    }

    @Override
    public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int dragX, int dragY) {
        // The pan is the screen offset between the current drag point and the press anchor, e.g. a
        // press at (100, 50) dragged to (130, 40) gives (30, -10).
        view.camera.pan(dragX - anchorX, dragY - anchorY);
        view.refresh(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

}
