/*
 * Records a polygon corner's position and the angles, in degrees, from it toward its previous and
 * next vertices, and maps an angle and distance from the corner back to a point.
 */
package com.ml.planik.view;

import com.ml.planik.model.Corner;

public final class EdgeSegment {
    public final double x;
    public final double y;
    public final double startAngle;
    public final double endAngle;

    public EdgeSegment(double x, double y, double prevX, double prevY, double nextX, double nextY) {
        this.x = x;
        this.y = y;
        // The atan2 result is negated to match pointY's subtraction: a neighbour at (x+1, y−1)
        // gives 45°, and pointX/pointY(45, √2) return (x+1, y−1).
        startAngle = -Math.toDegrees(Math.atan2(prevY - y, prevX - x));
        endAngle = -Math.toDegrees(Math.atan2(nextY - y, nextX - x));
    }

    public EdgeSegment(Corner corner) {
        this(corner.posX, corner.posY, corner.getPrevious().posX, corner.getPrevious().posY, corner.getNext().posX,
                corner.getNext().posY);
    }

    public double pointX(double angle, double length) {
        return x + length * Math.cos(Math.toRadians(angle));
    }

    public double pointY(double angle, double length) {
        return y - length * Math.sin(Math.toRadians(angle));
    }
}
