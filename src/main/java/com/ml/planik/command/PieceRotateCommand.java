/*
 * Rotates a single label by dragging around its position. It keeps the offset between the grab
 * direction and the label's angle from construction, so the label does not jump. It snaps to 5
 * degree steps when the model is enabled.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;

public class PieceRotateCommand extends BaseInteractiveAction {
    private final double offset;
    private final StyledLabel piece;

    public PieceRotateCommand(StyledLabel piece, double initX, double initY) {
        this.piece = piece;
        
        double[] p = piece.getPosition();
        // The offset is the grab direction minus the label's current angle.
        offset = GeometryUtils.angleOf(initX - p[0], initY - p[1]) - piece.getAngle();
    }

    @Override
    public boolean onDragEnd(Model model, Level plan, PlanView view, double x, double y, int system, int mode) {
        double[] p = piece.getPosition();
        // The position is read again on each drag end, and the stored offset is removed from the
        // new pointer direction.
        double angle = GeometryUtils.angleOf(x - p[0], y - p[1]) - offset;
        if (model.isEnabled()) {
            angle = FurnitureRotateCommand.roundToStep(angle);
        }
        piece.setAngle(angle);
        view.refresh(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
