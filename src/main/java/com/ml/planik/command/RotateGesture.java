/*
 * Interactive gesture that turns one wall about a room corner. A press installs a toolbar-only
 * target with an accept action and starts a rotation. The gesture keeps one side wall as an anchor
 * and attaches a drag connector to the other side. Each scroll rotates the anchor's offset from
 * the corner, scales it, lets a constraint shape adjust it, drags the connector there and records
 * the step in a move history. Pressing the corner again flips the direction, and draw paints a red
 * arc arrow around the corner.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.a.shape.Segment;
import com.ml.planik.a.shape.Shape;
import com.ml.planik.a.shape.Unbounded;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.RenderBounds;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.Position;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.EdgeSegment;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public class RotateGesture extends PointerCommand {

    /**
     * Static, so the chosen direction is shared by all instances and carries into the next
     * gesture; a press on the room corner flips it.
     */
    private static boolean clockwise;
    private final Corner room;
    /**
     * Far end of the side wall that is not dragged; scroll angles are applied to the offset from
     * the corner to this point.
     */
    private Corner anchor;
    private final double[] offset = new double[2];
    private final Position point = new Position(0, 0);
    /**
     * Dragged wall length over anchor wall length, for example 3 / 4 = 0.75, so a 4-long offset is
     * scaled to 3.
     */
    private double scale;
    private Connector tool;
    private Connector.MoveHistory session;
    private EdgeSegment arrow;
    /**
     * Constraint shape that may move the rotated point: either the connector's own shape or a
     * segment along the neighbouring wall.
     */
    private Shape updater;

    public RotateGesture(Corner room) {
        this.room = room;
    }

    /**
     * Lays out any previous connector before a new one replaces it, so its drag is applied when
     * the direction flips.
     */
    private void startRotation(boolean invert, Model model, Level level, PlanController controller, PlanView view) {
        if (tool != null)
            tool.applyLayout(level);
        clockwise = invert;
        Wall2 target;
        Wall2 opposite;
        // Clockwise anchors on the end side and drags the start side; counter-clockwise does the
        // reverse. In both branches the scale is dragged length over anchor length.
        if (clockwise) {
            target = findEndSide();
            anchor = target.end;
            opposite = findStartSide();
            this.scale = opposite.getLength() / target.getLength();
            target = opposite;
        } else {
            target = findStartSide();
            anchor = target.start;
            opposite = findEndSide();
            this.scale = opposite.getLength() / target.getLength();
            target = opposite;
        }
        tool = SnapMode.PlanActions.forWall(target)
                .attach(model, session = new Connector.MoveHistory(), controller.document);
        tool.setFlags(6, false);
        // The cast requires the connector returned for a wall to also implement RenderBounds.
        updater = ((RenderBounds) tool).getShape();
        if (updater instanceof Unbounded) {
            // an unbounded constraint is narrowed to the neighbouring wall when that wall is attached
            final Wall2 counter = clockwise ? opposite.getPrevious() : opposite.getNext();
            // Checks the neighbour's start when clockwise and its end otherwise; the new segment
            // runs between the neighbour's two corners.
            if (!(clockwise ? counter.start : counter.end).isDangling()) {
                updater = new Segment(counter.start.posX, counter.start.posY, counter.end.posX, counter.end.posY);
            }
        }
        view.refresh(false);
    }

    // steps back over dangling walls, at most once per wall of the plan
    private Wall2 findStartSide() {
        Wall2 candidate = room.start;
        int limit = room.getPlan().edges.size();
        // The limit ends the walk when every corner dangles, and the wall reached at that point is
        // returned.
        while (candidate.start.isDangling() && limit-- > 0) {
            candidate = candidate.getPrevious();
        }
        return candidate;
    }

    // steps forward over dangling walls, at most once per wall of the plan
    private Wall2 findEndSide() {
        Wall2 candidate = room.end;
        int limit = room.getPlan().edges.size();
        while (candidate.end.isDangling() && limit-- > 0) {
            candidate = candidate.getNext();
        }
        return candidate;
    }

    @Override
    public Tool.Outcome onPress(Model model, Level level, PlanView view, PlanController controller, HitResult target) {
        if (target == null)
            return Tool.Outcome.NOTFINISHED_HANDLED;

        // Only a hit on the room corner flips the direction; any other hit leaves the gesture
        // running as it is.
        if (room.equals(target.scope)) {
            startRotation(!clockwise, model, level, controller, view);
        }
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    @Override
    public void onUpdate(Level level, PlanController controller) {
        // Lays out the connector's current drag on the level, so startRotation must already have
        // created the tool.
        tool.applyLayout(level);
    }

    @Override
    public boolean onKey(int keyCode) {
        // Only key code 0 is reported as handled.
        return keyCode == 0;
    }

    @Override
    public boolean onPress(final PlanController controller, Model model, Level level, PlanView view, HitResult[] result) {
        // The result target only shows the toolbar, whose accept action targets the room corner
        // again when pressed.
        result[0] = HitResult.forType(HitResult.HitType.ONLY_TOOLBAR, new NullElement(),
                new AcceptCommand() {

                    @Override
                    public boolean onPress(PlanController controller, Model model,
                            Level level, PlanView view, HitResult[] result) {
                        controller.applyTarget(HitResult.forCorner(room,
                                0), true);
                        return true;
                    }

                });
        // Starts in the direction left by the previous gesture, since the flag is static.
        startRotation(clockwise, model, level, controller, view);
        return false;
    }

    @Override
    public boolean onScroll(Model model, Level level, PlanView view, PlanController controller, double degrees) {
        // The offset is rebuilt from current positions on each scroll, so the degrees turn the
        // anchor's present direction instead of adding up from a fixed start.
        offset[0] = anchor.posX - room.posX;
        offset[1] = anchor.posY - room.posY;
        // The angle is negated when counter-clockwise, so the same scroll turns the point opposite
        // ways in the two modes.
        GeometryUtils.rotateAround(offset, 0, 0, Math.toRadians(degrees) * (clockwise ? 1 : -1));
        // For example, with the anchor 4 units from the corner and a scale of 0.75, the point
        // lands 3 units from the corner along the rotated direction.
        point.setXY(offset[0] * scale + room.posX, offset[1] * scale + room.posY);
        updater.intersect(point, point.x, point.y, point.x, point.y, room.posX, room.posY);
        tool.dragTo(point.x, point.y, view.bounds);
        // Dropping the cached arc makes draw rebuild it from the moved geometry.
        arrow = null;

        view.refresh(false);
        // Each scroll step is recorded in the move history after the drag.
        session.record(model, level);
        return false;
    }

    @Override
    public boolean draw(Canvas2 canvas, Viewport vp, DisplayMode mode) {
        canvas.setColor(0xFF0000);
        canvas.setStroke(2, true, false);
        if (arrow == null)
            arrow = new EdgeSegment(room);
        // All sizes come from the canvas width in model units. For a width of 500 this gives an
        // arc radius of 250, a square side of 20 and a head length of 100.
        final double length = vp.toModelLength(canvas.getWidth());
        double distance = length / 2;
        // A square marks the arrow's tail and the head marks its tip; the direction decides which
        // edge angle each one uses.
        double arrowAngle = clockwise ? arrow.endAngle : arrow.startAngle;
        double fromX = arrow.pointX(arrowAngle, distance);
        double fromY = arrow.pointY(arrowAngle, distance);
        canvas.drawRect(fromX, fromY, length / 25, length / 25, true);
        final Canvas2.Path2 arrowHead = canvas.newPath();
        double headAngle = clockwise ? arrow.startAngle : arrow.endAngle;
        double toX = arrow.pointX(headAngle, distance);
        double toY = arrow.pointY(headAngle, distance);
        final double headLength = length / 5;
        // A point 20 angle units from the tip on the arc sets the head's direction, taken as the
        // chord from that point to the tip.
        double headRefX = arrow.pointX(headAngle + (clockwise ? 20 : -20), distance);
        double headRefY = arrow.pointY(headAngle + (clockwise ? 20 : -20), distance);
        double arrowDx = toX - headRefX;
        double arrowDy = toY - headRefY;
        double arrowDistance = Math.sqrt(arrowDx * arrowDx + arrowDy * arrowDy);
        arrowHead.moveTo(toX, toY);
        // The head's base sits headLength back from the tip along that chord, and its half-width
        // is 0.3 headLength, so the head is 0.6 headLength wide.
        double baseX = toX - arrowDx / arrowDistance * headLength;
        double perpX = 0.3 * headLength * arrowDy / arrowDistance;
        double baseY = toY - arrowDy / arrowDistance * headLength;
        double perpY = 0.3 * headLength * arrowDx / arrowDistance;
        arrowHead.lineTo(baseX - perpX, baseY + perpY);
        arrowHead.lineTo(baseX + perpX, baseY - perpY);
        arrowHead.close();
        canvas.drawPath(arrowHead);
        canvas.drawArc(arrow, length / 2);
        return true;
    }

    @Override
    public HitResult.HitType[] getHandles() {
        // Only corner handles are offered while the gesture is active.
        return new HitResult.HitType[] { HitResult.HitType.CORNER };
    }
}
