/*
 * An interactive action for dragging a corner while degree labels are shown at the corner and at
 * its two neighbours. onPress attaches a Connector tool and a fresh MoveHistory. Each onDragEnd
 * moves the tool and records the history. It then refills the static labels list with those of the
 * three corners whose angle is a multiple of 45 degrees, and hands the list to the view as the
 * overlay's shapes. draw paints the three angle labels. onClick applies the tool's layout and may
 * retarget to an earlier corner at the same spot.
 */
package com.ml.planik.command;

import com.ml.planik.attach.Connector;
import com.ml.planik.attach.Connector.MoveHistory;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.EdgeSegment;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.TextStyle;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.GeometryUtils;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the angles at a corner and its neighbours and marks those that are multiples of 45 degrees.
 */
public final class AngleMeasureAction extends BaseInteractiveAction {
    private final Corner line;
    private Connector tool;
    private MoveHistory toolState;
    private final DecimalFormat degreeFormat = new DecimalFormat("#.#");
    private final TextLabel degreeLabel = new TextLabel(false);
    /**
     * This list is static, so every instance shares it. Each onDragEnd clears and refills it, and
     * the overlay position holds it by reference.
     */
    private static final List<EdgeSegment> labels = new ArrayList<EdgeSegment>();

    public AngleMeasureAction(Corner line) {
        this.line = line;
    }

    private void addArcIfAligned(Corner node) {
        // getCornerAngle is handled as a cosine. It is clamped to [-1, 1] on both sides because
        // Math.acos returns NaN outside that range.
        double cosA = node.getCornerAngle();
        if (cosA > 1.0) // truncate rounding errors
            cosA = 1.0;
        // The remainder modulo 45 degrees is near 0 or near 45 degrees only when the angle is a
        // multiple of 45 degrees. Example: a cosine of 0 gives pi/2, remainder about 0, so the
        // corner is marked.
        double angle = (Math.acos(cosA < -1.0 ? -1.0 : cosA)) % (Math.PI / 4);
        if (isNearAxis(angle) || isNearAxis(Math.PI / 4 - angle))
            labels.add(new EdgeSegment(node));
    }

    private void drawAngleLabel(Corner anchor, Viewport viewport, Canvas2 canvas, DisplayMode mode) {
        // The label sits at 1.5 times the text height from the corner, along the bisector pos =
        // nextDistance + span/2. Example: span pi/2 and nextDistance 0 give pos pi/4, so the x and
        // y offsets are equal.
        Position textAnchor = viewport.toScreenScratch(anchor.posX, anchor.posY);
        double angle = anchor.getAngleSpan();
        double pos = anchor.getNextDistance() + angle / 2.0;
        String deg = degreeFormat.format(Math.toDegrees(angle)) + "°";
        degreeLabel.setText(deg);
        final double radius = 1.5 * degreeLabel.measureHeight(canvas);
        double offx = Math.cos(pos) * radius, offy = Math.sin(pos) * radius;
        double x = textAnchor.x + offx, y = textAnchor.y + degreeLabel.measureHeight(canvas) / 2.0f + offy;
        // The canvas is translated back afterwards so the next label is positioned from the same
        // origin.
        canvas.translate(x, y);
        degreeLabel.draw(canvas, mode, true);
        canvas.translate(-x, -y);
    }

    /**
     * When corners of the room that come before this one lie at its spot (within 0.0001 on both
     * axes), the last of them becomes the target.
     */
    @Override
    public boolean onClick(PlanController act, Model doc, Level p, PlanView view, double x, double y) {
        view.clearSelection();
        // The tool's layout is applied to the level before the corners are scanned, so the
        // positions compared are the dragged ones.
        tool.applyLayout(p);
        boolean selfOnly = false;
        Corner max = null;
        // picks the last corner at the same spot that comes before this one
        for (Corner n : line.getPlan().corners) {
            if (n == line) {
                selfOnly = max == null;
                break;
            }
            if (Math.abs(n.posX - line.posX) < 0.0001 && Math.abs(n.posY - line.posY) < 0.0001) {
                max = n;
            }
        }
        if (!selfOnly && max != null)
            act.applyTarget(HitResult.forCorner(max, 0.0), false);
        view.setLabelsEnabled(false, true);
        return true;
    }

    /**
     * Creates the tool and its move history, which both onClick and onDragEnd depend on.
     */
    @Override
    public boolean onPress(PlanController act, Model doc, Level plan, PlanView view, HitResult[] hit) {
        tool = SnapMode.PlanActions.forCorner(line).attach(doc, toolState = new MoveHistory(),
                act.document);
        view.setLabelsEnabled(true, false);
        degreeLabel.setLayer(TextStyle.OVERLAY);
        return false;
    }

    @Override
    public boolean draw(Canvas2 canvas, Viewport viewport, DisplayMode mode) {
        // The canvas is cleared first, so only the three labels drawn here remain.
        canvas.clear();
        drawAngleLabel(line.getNext(), viewport, canvas, mode);
        drawAngleLabel(line, viewport, canvas, mode);
        drawAngleLabel(line.getPrevious(), viewport, canvas, mode);
        return false;
    }

    @Override
    public boolean onDragEnd(Model doc, Level p, PlanView view, double x, double y, int dx, int dy) {
        // dragTo may return null. A position at the origin is created only when there are aligned
        // corners to carry.
        Position co = tool.dragTo(x, y, view.bounds);
        toolState.record(doc, p);
        labels.clear();
        addArcIfAligned(line);
        addArcIfAligned(line.getNext());
        addArcIfAligned(line.getPrevious());
        if (!labels.isEmpty()) {
            if (co == null)
                co = new Position(0.0, 0.0);
            co.shapes = labels;
        }
        // The overlay may be null when nothing is aligned and dragTo found no position.
        view.setOverlay(co);
        view.refresh(false);
        return false;
    }

    /**
     * Unlike the base action, the level's bounds override the view's while this one is active.
     */
    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Tolerance is 1e-6 radians on either side of zero.
     */
    private static boolean isNearAxis(double angle) {
        return Math.abs(angle) < 1.0e-6;
    }
}
