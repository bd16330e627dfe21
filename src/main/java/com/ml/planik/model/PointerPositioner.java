package com.ml.planik.model;

import com.ml.planik.a.shape.Shape;
import com.ml.planik.a.shape.Unbounded;
import com.ml.planik.view.BoundingBox;

/**
 * All instances share the three static positions below, and each findPosition call overwrites
 * them. A returned position may be one of them, so it changes on the next call.
 */
public class PointerPositioner<T extends Tool> {
    protected static final Position origin = new Position(0, 0);
    protected static final Position bestPoint = new Position(0, 0);
    private static final Position zeroPoint = new Position(0, 0);
    /**
     * Constraint (shape) of the point for projections
     */
    protected Shape constraint = Unbounded.UNBOUNDED;
    /**
     * Whether to snap to nearby points
     */
    public boolean enabled = true;
    /**
     * Number of iterations to find the best match
     */
    public int maxIterations = 5;
    protected final T target;
    protected final Model solver;
    protected final Level world;
    private Room room;
    private PointSource[] anchors;
    protected Wall2[] obstacles;
    protected Wall limit;

    protected PointerPositioner(T target, Model solver, Level world) {
        this.target = target;
        this.solver = solver;
        this.world = world;
    }

    public PointerPositioner(T target, Model solver, Level world, Room room, PointSource[] anchors, Wall limit,
                             Wall2... obstacles) {
        this(target, solver, world);
        this.room = room;
        this.anchors = anchors;
        this.obstacles = obstacles;
        this.limit = limit;
    }

    /**
     * Select nearby point as specified by the params and keep it if the target allows to use it.
     *
     * @param x         Touched point
     * @param y
     * @param dx        start pointer delta
     * @param dy
     * @param screenbox Screen size of the event handler
     * @return Position of selected point, or null if no point qualifies
     */
    public Position findPosition(double x, double y, double dx, double dy, BoundingBox screenbox) {
        // bestPoint starts at the touched point and holds the last accepted position.
        bestPoint.setXY(x, y);
        constraint.projectTo(origin, dx, dy);
        // The pointer works on a copy, because the loop writes to the pointer and origin
        // separately.
        zeroPoint.setTo(origin);
        Position pointer;
        // Snapping is used only when it is enabled and the target is cancellable. Otherwise the
        // search starts from the projected origin.
        if (enabled && target.isCancellable()) {
            pointer = solver.findSnapPoint(screenbox, origin, constraint, anchors, limit, obstacles);
        } else {
            pointer = zeroPoint;
        }
        int steps = 0;
        boolean availability = false;
        boolean changed = false;
        do {
            // try to set pointer
            target.dragTo(pointer.x, pointer.y);
            // Here "availability" is true when the position is rejected, either because it is
            // blocked or because it lies outside the constraint.
            availability = isBlocked() || !constraint.contains(pointer);
            if (steps == 0) {
                if (!availability) {
                    // ideal point is available
                    return pointer;
                }
            } else {
                if (availability) {
                    origin.setTo(pointer);
                } else {
                    changed = true;
                    bestPoint.setTo(pointer);
                }
            }
            // pointer in the middle of two best points
            pointer.setMidpoint(bestPoint, origin);
            steps++;
        } while (steps < maxIterations);
        if (availability) {
            // still blocked: pin to best point
            target.dragTo(bestPoint.x, bestPoint.y);
            // Returns null when no midpoint was accepted, because bestPoint is still the touched
            // point.
            pointer = changed ? bestPoint : null;
        } else {
            pointer = bestPoint;
        }
        return pointer;
    }

    /**
     * When room, obstacles and limit are null, as after the protected constructor, this always
     * returns false.
     */
    protected boolean isBlocked() {
        if (room != null && room.getFloorArea() < 1) {
            return true;
        } else if (obstacles != null) {
            // obstacles: any wall crossing one of them
            for (Wall2 w : world.iterateWalls()) {
                for (Wall2 o : obstacles) {
                    if (w.crossesWall(o)) {
                        return true;
                    }
                }
            }
        }
        // limit: too short
        if (limit != null && limit.getLength() < 5) {
            return true;
        }
        return false;
    }
}
