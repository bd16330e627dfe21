/*
 * Turns a freehand trace into straight line items and snaps traced points onto the level's wall
 * outlines. After the inherited point list is cleaned up, each point is matched to a `PathCursor`
 * on a nearby outline segment or left free. Segments with both ends attached are built first,
 * trying the parallel entries of each segment's `others` list until one does not cross a wall.
 * Segments with a free end are built in a second pass, using the raw traced point for that end.
 * When exactly one line is collected, it is selected.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.OutlineBuilder;
import com.ml.planik.attach.strategy.WallSnapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.filter.HitResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TraceCommand extends ScribbleTool {

    /**
     * Instance of Position used to reduce number of allocations
     */
    private static final Position scratchPoint = new Position(0, 0);

    private final Line.Entry lineStyle = null;
    private final HitResult.HitType annotationType = null;

    /**
     * A traced point attached to an outline segment. For the entry of
     * `segment.others` selected by index, its (X,Y) coordinates are:
     * - <line.X, line.Y> + <line.deltaX, line.deltaY> * offset, when `param` is null
     * - the point computed by `param`, otherwise
     */
    private static class PathCursor {

        /**
         * Scratch array that receives the coordinates computed by `param`
         */
        private static final double[] buffer = new double[2];

        /**
         * Snap candidate this point is attached to, or null
         */
        private final WallSnapper.SnapCandidate param;

        /**
         * Segment this point lies on
         */
        private final OutlineBuilder.Segment segment;

        /**
         * Position along the segment in units of its delta;
         * used only when `param` is null
         */
        private final double offset;

        /**
         * Set by `pointAt` and read by `writeTo`, so `writeTo` places the handle on the entry last
         * passed to `pointAt`, or on entry 0 if none was.
         */
        private int index;

        private PathCursor(OutlineBuilder.Segment segment, double offset) {
            this.segment = segment;
            this.offset = offset;
            this.param = null;
        }

        private PathCursor(OutlineBuilder.Segment segment, WallSnapper.SnapCandidate param) {
            this.segment = segment;
            this.offset = param.distance;
            this.param = param;
        }

        private PathCursor(OutlineBuilder.Segment segment) {
            this.segment = segment;
            this.offset = 0;
            this.param = null;
        }

        /**
         * Number of parallel entries a cursor can be placed on; two cursors are paired only up to
         * the smaller count.
         */
        int size() {
            return this.segment.others.size();
        }

        /**
         * Example with no snap candidate: an entry starting at (10, 0) with delta (4, 0) and
         * offset 0.5 gives (12, 0).
         */
        void pointAt(int index, double[] dst) {
            this.index = index;
            final OutlineBuilder.Segment line = this.segment.others.get(index);
            if (param == null) {
                dst[0] = line.getX1() + line.getDeltaX() * offset;
                dst[1] = line.getY1() + line.getDeltaY() * offset;
            } else {
                // The projection writes into the shared static buffer, so the result is copied out
                // before another projection overwrites it.
                param.projectOnto(this.segment.others.get(index), index, buffer);
                dst[0] = buffer[0];
                dst[1] = buffer[1];
            }
        }

        void writeTo(ResizableFurniture.Handle handle) {
            final OutlineBuilder.Segment line = this.segment.others.get(index);
            if (param == null) {
                handle.onPointer(null,
                        line.getX1() + line.getDeltaX() * offset,
                        line.getY1() + line.getDeltaY() * offset);
            } else {
                param.projectOnto(this.segment.others.get(index), index, buffer);
                handle.onPointer(null, buffer[0], buffer[1]);
            }
        }
    }

    public TraceCommand(Listener listener) {
        super(listener);
    }

    /**
     * Finds the PathCursor nearest to given point that is closer
     * than given `distance`.
     *
     * Returns - null if no PathCursor fitting criteria is found,
     *              a nearby PathCursor otherwise
     */
    static PathCursor findNearest(WallSnapper snapper, double[] point, double distance) {
        // `distance` acts as a shrinking squared-distance limit and `param` as the best projection
        // hit value so far; both start at the threshold.
        final Iterator<OutlineBuilder.Segment> i = snapper.allPoints.iterator();
        double param = distance;

        PathCursor result = null;
        while (i.hasNext()) {
            final OutlineBuilder.Segment seg = i.next();
            double dist = GeometryUtils.squaredDistance(point[0], point[1], seg.getX1(), seg.getY1());
            // A segment start inside the limit wins and tightens the limit to its own distance.
            // Setting `param` to 0 then leaves no room for later snap matches, whose squared
            // difference cannot go below 0, and later projections would need a hit value below 0.
            if (dist <= distance) {
                result = new PathCursor(seg);
                param = 0;
                distance = dist;
            } else if (GeometryUtils.hitsLine(point[0], point[1],
                    seg.getX1(), seg.getY1(), seg.getX2(), seg.getY2(),
                    true, scratchPoint) && scratchPoint.angle < distance) {

                final double len = GeometryUtils.length(seg.getDeltaX(), seg.getDeltaY());
                final Iterator<WallSnapper.SnapCandidate> params = snapper.getSnaps(seg).iterator();
                // A snap candidate must lie within `param / len` squared units of the hit's
                // `scale` value; the closest one wins and narrows this bound.
                double diff = param / len;

                WallSnapper.SnapCandidate match = null; // `null` means: no snap candidate close enough
                while (params.hasNext()) {
                    final WallSnapper.SnapCandidate candidate = params.next();
                    final double deltaD = Math.pow(candidate.distance - scratchPoint.scale, 2);
                    if (deltaD < diff) {
                        diff = deltaD;
                        match = candidate;
                    }
                }

                if (match == null) {
                    // place at the projected position on the segment
                    if (scratchPoint.angle < param) {
                        param = scratchPoint.angle;
                        result = new PathCursor(seg, scratchPoint.scale);
                    }
                } else {
                    // attach to the snap candidate
                    diff = diff * len;
                    // The squared offset is scaled back by the segment length before it is
                    // compared with the limit.
                    if (diff < distance) {
                        result = new PathCursor(seg, match);
                        param = 0;
                        distance = diff;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates a new line with given `pattern` describing what pattern to use
     * unless lineStyle is set
     */
    private Line createLine(Level level, PlanController controller, Line.Pattern pattern) {
        // `lineStyle` decides whether the line is built from the document's default settings and
        // the given pattern, or copies that style.
        return lineStyle == null ?
                new Line(level.furniture, controller.document, pattern) :
                new Line(level.furniture, lineStyle);
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
        view.setRenderMode(PlanView.RenderMode.QUICK);

        final WallSnapper snapper = new WallSnapper(model, level, null);
        // Four times `Model.snapDistance` is passed to `findNearest` as its starting limit.
        final double snapThreshold = Model.snapDistance * 4;

        // clean up the traced points
        removeSharpCorners(false, -0.8);
        alignEdges(false);
        removeShortEdges(100, false);
        if (ViewSettings.measureEnabled) {
            snapToGrid(Math.sqrt(Model.snapDistance) * 1.5);
            removeSharpCorners(false, -0.8);
        }

        // Cursors are computed after cleanup, so `cursors[i]` belongs to `points.get(i)`; a null
        // entry marks a free point.
        final PathCursor[] cursors = new PathCursor[points.size()];
        {
            int index = 0;
            final Iterator<double[]> points = this.points.iterator();
            while (points.hasNext()) {
                double[] point = points.next();
                cursors[index++] = findNearest(snapper, point, snapThreshold);
            }
        }

        final List<Line> result = new ArrayList<>();

        final Line.Pattern pattern = lineStyle == null ?
                Line.Pattern.fromCode(controller.document.getInt("defLinePattern",
                        Line.Pattern.SOLID.code)) : lineStyle.pattern;

        // first pass: segments whose both ends are attached to the outline
        final double minX = Math.pow(model.defaultDimension / 2, 2);
        // `p1` and `p2` are reused for every segment, and `minX` (the square of half the default
        // dimension) is passed to every wall-crossing check.
        final double[] p1 = new double[2];
        final double[] p2 = new double[2];

        for (int i=1; i<points.size(); i++) {

            final double[] prev = points.get(i-1);
            final double[] point = points.get(i);
            // Consecutive points that coincide produce no segment in either pass.
            if (GeometryUtils.isNearZero(prev[0] - point[0]) &&
                    GeometryUtils.isNearZero(prev[1] - point[1])) {
                continue;
            }

            final PathCursor prevCursor = cursors[i-1], pointCursor = cursors[i];
            if (prevCursor == null || pointCursor == null) {
                continue;
            }

            final Line segment = createLine(level, controller, pattern);
            result.add(segment);

            // Entries are tried in order and the loop stops at the first pair whose connection
            // does not cross a wall; if every pair crosses, the pair from the last entry tried is
            // used.
            final int size = Math.min(prevCursor.size(), pointCursor.size());
            for (int j=0; j<size; j++) {
                prevCursor.pointAt(j, p1);
                pointCursor.pointAt(j, p2);
                if (!WallSnapper.crossesWall(p1[0], p1[1], p2[0], p2[1], level, minX, result)) {
                    break;
                }
            }

            segment.newHandle(0).onPointer(null, p1[0], p1[1]);
            segment.newHandle(1).onPointer(null, p2[0], p2[1]);

            FurniturePlaceTool.snapToRoom(segment, level);
        }

        // second pass: segments with at least one free end
        for (int i=1; i<points.size(); i++) {

            final double[] prev = points.get(i-1);
            final double[] point = points.get(i);
            if (GeometryUtils.isNearZero(prev[0] - point[0]) &&
                    GeometryUtils.isNearZero(prev[1] - point[1])) {
                continue;
            }

            final PathCursor prevCursor = cursors[i-1], pointCursor = cursors[i];
            // The segments skipped here are exactly those built in the first pass, so each traced
            // segment is built once.
            if (prevCursor != null && pointCursor != null) {
                continue;
            }

            final Line segment = createLine(level, controller, pattern);

            if (result.size() < 2) {
                result.add(segment);
            }
            final ResizableFurniture.Handle prevPoint =  segment.newHandle(0);
            final ResizableFurniture.Handle thisPoint =  segment.newHandle(1);

            // An attached end is placed through its cursor on the entry last chosen by `pointAt`;
            // a free end keeps the traced coordinates.
            if (prevCursor != null) {
                prevCursor.writeTo(segment.newHandle(0));
            } else {
                prevPoint.onPointer(null, prev[0], prev[1]);
            }

            if (pointCursor != null) {
                pointCursor.writeTo(segment.newHandle(1));
            } else {
                thisPoint.onPointer(null, point[0], point[1]);
            }

            FurniturePlaceTool.snapToRoom(segment, level);
        }

        // The line is selected only when the list holds exactly one line; otherwise null is passed
        // as the target.
        final HitResult selectionTarget = result.size() == 1 ?
                HitResult.forFurniture(result.get(0), 0) :
                null;
        controller.applyTarget(selectionTarget, false);
        view.refresh(true);
        return true;
    }

    @Override
    protected HitResult.HitType getDrawingType() {
        return annotationType == null ? HitResult.HitType.DRAWING_ANNOTATION : annotationType;
    }

}
