package com.ml.planik.model.furniture;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Position;

import de.lighti.clipper.Path;

/**
 * The plan outline an opening keeps free through the ceiling above it.
 */
public final class DoorSwing {

    private DoorSwing() {
    }

    /**
     * Adds to path the rectangle along the opening from start to end, reaching halfWidth to each
     * side of that line.
     */
    public static void drawHinge(Path path, Position start, Position end, double halfWidth) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        if (length == 0) {
            return;
        }
        double nx = -dy / length * halfWidth;
        double ny = dx / length * halfWidth;
        path.add(PolygonUtil.toPoint(start.x + nx, start.y + ny));
        path.add(PolygonUtil.toPoint(start.x - nx, start.y - ny));
        path.add(PolygonUtil.toPoint(end.x - nx, end.y - ny));
        path.add(PolygonUtil.toPoint(end.x + nx, end.y + ny));
    }
}
