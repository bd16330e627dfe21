/*
 * Rotates a furniture shape by dragging around its centre and shows the current angle as a label.
 * The constructor records the angle between the press point and the shape, minus the shape's
 * angle, and each drag end keeps that offset. Each drag end then sets the new angle, snapped to 5
 * degree steps when the model is enabled, and refreshes dimensions. Static helpers capture label
 * positions in shape-local form and restore them after the shape changes.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.Viewport;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class FurnitureRotateCommand extends BaseInteractiveAction {
    private static final double angleStep = Math.toRadians(5);
    private final Shape piece;
    private final double startOffset;
    private final List<double[]> initialPositions;
    private final TextLabel angleLabel = new TextLabel(false);
    private final DecimalFormat degreeFormat = new DecimalFormat("#.#");

    public FurnitureRotateCommand(Shape piece, double startX, double startY) {
        this.piece = piece;
        // Subtracting this offset on drag end keeps the shape from jumping to the pointer
        // direction when the drag starts.
        startOffset = GeometryUtils.angleOf(startX - piece.getX(), startY - piece.getY()) - piece.getAngle();
        initialPositions = piece.getOutline();
    }

    /**
     * Returns the 5 degree multiple only when the angle lies within 0.001 radians of it, and
     * otherwise the angle unchanged. For example, 0.0873 rad snaps to 5 degrees, while 0.1 rad
     * stays as it is.
     */
    public static double snapAngle(double angle) {
        double a = roundToStep(angle);
        return Math.abs(angle - a) < 0.001 ? a : angle;
    }

    /**
     * Shared by every call of restorePositions, so those calls must not overlap.
     */
    private static final double[] scratch = new double[2];
    
    /**
     * Expects coords in label order with at least one entry per label, as capturePositions
     * produces. Each entry holds the local position, the local handle position and the angle
     * relative to the shape.
     */
    public static int restorePositions(Shape shape, List<double[]> coords) {
        int count = shape.getLabels().size();
        for (int i = 0; i < count; ++i) {
            StyledLabel l = shape.getLabels().get(i);
            double[] c = coords.get(i);
            // Position
            scratch[0] = c[0];
            scratch[1] = c[1];
            shape.localToWorld(scratch);
            // Label positions are relative to the shape origin, so the shape position is
            // subtracted from the world point.
            l.dragTo(scratch[0] - shape.getX(), scratch[1] - shape.getY());
            if (l.getStyle().hasHandle) {
                scratch[0] = c[2];
                scratch[1] = c[3];
                shape.localToWorld(scratch);
                l.handle.dragTo(scratch[0] - shape.getX() - l.getOffsetX(), scratch[1] - shape.getY() - l.getOffsetY());
            }
            // Angle
            if (!l.isRotateLocked()) {
                l.setAngle(shape.getAngle() + c[4]);
            }
        }
        return count;
    }

    public static List<double[]> capturePositions(Shape shape) {
        List<double[]> res = new ArrayList<>();
        for (StyledLabel l : shape.getLabels()) {
            double[] crd = new double[5];
            double[] position = l.getPosition();
            shape.projectToEdges(position);
            crd[0] = position[0];
            crd[1] = position[1];

            double[] handle = l.getHandlePosition();
            shape.projectToEdges(handle);
            crd[2] = handle[0];
            crd[3] = handle[1];
            
            // Storing the angle relative to the shape means a restored label keeps its turn
            // against a rotated shape.
            crd[4] = l.getAngle() - shape.getAngle();
            res.add(crd);
        }
        return res;
    }
    
    /**
     * Rounds to the nearest multiple of 5 degrees; for example, 7 degrees becomes 5 and 8 becomes
     * 10.
     */
    public static double roundToStep(double angle) {
        return Math.round(angle / angleStep) * angleStep;
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level plan, PlanView view, double x, double y) {
        piece.attachTo(plan, Tool.ToolAction.ROTATE_FURNITURE);
        view.refresh(true);
        return true;
    }

    @Override
    public boolean draw(Canvas2 cr, Viewport vp, DisplayMode mode) {
        cr.restore();

        // adding 0.0 turns -0.0 into 0.0
        double angle = -((piece.getAngle() + startOffset) - Math.PI / 2) + 0.0;
        // Folds -pi into pi so the label never shows -180 degrees.
        if (angle == -Math.PI)
            angle = Math.PI;
        String t = degreeFormat.format(Math.toDegrees(angle)) + "\u00B0";
        angleLabel.setText(t);
        double h = angleLabel.measureHeight(cr);
        final Position p = vp.toScreenScratch(piece.getX(), piece.getY());
        
        cr.save();
        // Places the label half its height below the shape centre on screen.
        cr.translate(p.x, p.y + 0.5 * h);
        angleLabel.draw(cr, mode, true);
        cr.restore();
        
        return false;
    }

    @Override
    public boolean onDragEnd(Model model, Level plan, PlanView view, double x, double y, int system, int mode) {
        double angle = GeometryUtils.angleOf(x - piece.getX(), y - piece.getY()) - startOffset;
        if (model.isEnabled()) {
            angle = roundToStep(angle);
        }
        piece.setAngle(angle);
        // Refills the shape's points from the outline captured in the constructor.
        piece.fillPoints(initialPositions);
        for (Dimension d : plan.dimensions) {
            d.refreshOn(piece.area, piece);
        }
        view.refresh(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return piece.isVisible();
    }

}
