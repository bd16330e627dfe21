/*
 * Builds a closed four-corner path around a selected shape or a door segment, then fills or
 * strokes it. The path is created from the first canvas passed in and reset on each later outline
 * call. fill and stroke therefore draw the last outline and do nothing before the first one.
 */
package com.ml.planik.view;

import com.ml.planik.GeometryUtils;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Door;
import com.ml.planik.platform.Canvas2;

/**
 * Quadrilateral outline drawn around a selected item or door.
 */
public class SelectionOutline {
    Canvas2.Path2 path = null;

    public void fill(final Canvas2 canvas) {
        if (path != null) {
            canvas.fillPath(path);
        }
    }

    public void outlineShape(final Canvas2 canvas, final Shape item, final double border) {
        if (path == null) {
            path = canvas.newPath();
        } else {
            path.reset();
        }

        final double x = item.getX();
        final double y = item.getY();
        double ux, uy, vx, vy;
        // For lines, the corners follow the first coordinate relative to the item position. They
        // are offset sideways by half the thickness plus the border, and lengthwise by the border.
        // With c = (10, 0), thickness 4 and border 2, u = (12, 4) and v = (12, -4), giving a box
        // 24 long and 8 wide around the position.
        if (item instanceof Line) {
            final Line line = (Line)item;
            final double[] coords = line.getCoords(0);
            final double cx = coords[0] - x;
            final double cy = coords[1] - y;
            final double len = GeometryUtils.length(cx, cy);
            final double t = border + line.getThickness() / 2;
            final double nx = cx / len;
            final double ny = cy / len;
            ux = cx - ny * t + nx * border;
            uy = cy + nx * t + ny * border;
            vx = cx + ny * t + nx * border;
            vy = cy - nx * t + ny * border;
        } else {
            final double w = item.getWidth() / 2 + border;
            final double h = item.getHeight() / 2 + border;
            final double[] p = new double[] { w, h };
            GeometryUtils.rotateAround(p, 0.0, 0.0, item.getAngle());
            ux = p[0];
            uy = p[1];
            p[0] = w;
            p[1] = -h;
            GeometryUtils.rotateAround(p, 0.0, 0.0, item.getAngle());
            vx = p[0];
            vy = p[1];
        }

        path.moveTo(x - vx, y - vy);
        path.lineTo(x + ux, y + uy);
        path.lineTo(x + vx, y + vy);
        path.lineTo(x - ux, y - uy);
        path.close();
    }

    public void outlineSegment(final Canvas2 canvas, final Door.Shape shape, final double gridSize) {
        if (path == null) {
            path = canvas.newPath();
        } else {
            path.reset();
        }

        // Dividing by length over gridSize makes e exactly gridSize long, so each corner moves
        // outward by gridSize along and across the edge. For an edge from (0,0) to (100,0) with
        // gridSize 5, the first corner is (-5, -5).
        final double dx = shape.edgeA[2] - shape.edgeA[0];
        final double dy = shape.edgeA[3] - shape.edgeA[1];
        final double len = GeometryUtils.length(dx, dy) / gridSize;
        final double ex = dx / len;
        final double ey = dy / len;
        path.moveTo(shape.edgeA[0] - ex + ey, shape.edgeA[1] - ey - ex);
        path.lineTo(shape.edgeA[2] + ex + ey, shape.edgeA[3] + ey - ex);
        path.lineTo(shape.edgeB[2] + ex - ey, shape.edgeB[3] + ey + ex);
        path.lineTo(shape.edgeB[0] - ex - ey, shape.edgeB[1] - ey + ex);
        path.close();
    }

    public void stroke(final Canvas2 canvas) {
        if (path != null) {
            canvas.drawPath(path);
        }
    }
}
