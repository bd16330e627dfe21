package com.ml.planik.model.furniture;

import com.ml.planik.PolygonUtil;

import de.lighti.clipper.Path;

/**
 * The plan outline an opening keeps free through the ceiling above it.
 */
public final class DoorSwing {

    private DoorSwing() {
    }

    /**
     * Adds to path the rectangle along the opening's wall-side line, from (ends[0], ends[1]) to
     * (ends[2], ends[3]) as Door.Shape.inner holds it, reaching halfWidth to each side of that line.
     */
    public static void drawHinge(Path path, double[] ends, double halfWidth) {
        double dx = ends[2] - ends[0];
        double dy = ends[3] - ends[1];
        double length = Math.hypot(dx, dy);
        if (length == 0) {
            return;
        }
        double nx = -dy / length * halfWidth;
        double ny = dx / length * halfWidth;
        path.add(PolygonUtil.toPoint(ends[0] + nx, ends[1] + ny));
        path.add(PolygonUtil.toPoint(ends[0] - nx, ends[1] - ny));
        path.add(PolygonUtil.toPoint(ends[2] - nx, ends[3] - ny));
        path.add(PolygonUtil.toPoint(ends[2] + nx, ends[3] + ny));
    }
}
