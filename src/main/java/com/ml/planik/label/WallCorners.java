package com.ml.planik.label;

import com.ml.planik.GeometryUtils;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Outline of a rotated label rectangle centered on the origin. Only two corners are stored; the
 * other two are their negations.
 */
class WallCorners {

    private Canvas2.Path2 path;
    private double corner1X;
    private double corner1Y;
    private double corner2X;
    private double corner2Y;
    private double lastX;
    private double lastY;
    private double lastRotation;
    private final StyledLabel source;
    /**
     * Recreate path when canvas changes.
     */
    private String pathKey;
    /**
     * One buffer is shared by every instance, so these methods must not run on several threads at
     * once.
     */
    private final static double[] scratch = new double[2];

    WallCorners(final StyledLabel source) {
        this.source = source;
    }

    /**
     * @return true if corner values were updated, false if they were already up
     *         to date
     */
    private boolean updateCorners(final double hw, final double hh) {
        // Corners are recomputed only when the size arguments or the angle change.
        if (lastX == hw && lastY == hh && lastRotation == source.getAngle()) {
            return false;
        }
        lastX = hw;
        lastY = hh;
        lastRotation = source.getAngle();

        final double halfSize = source.getHalfSize();
        // For example, hw 40, hh 20 and halfSize 5 give maxX 25 and maxY 15.
        final double maxX = hw / 2 + halfSize;
        final double maxY = hh / 2 + halfSize;

        scratch[0] = -maxX;
        scratch[1] = -maxY;
        GeometryUtils.rotateAround(scratch, 0, 0, lastRotation);
        corner1X = scratch[0];
        corner1Y = scratch[1];
        // Corner 2 is (maxX, -maxY) rotated. Because the rectangle is symmetric about its center,
        // -corner1 and -corner2 are the remaining corners.
        scratch[0] = maxX;
        scratch[1] = -maxY;
        GeometryUtils.rotateAround(scratch, 0, 0, lastRotation);
        corner2X = scratch[0];
        corner2Y = scratch[1];
        return true;
    }

    void drawPath(final Canvas2 canvas, final double hw, final double hh,
            final boolean fill) {
        boolean updated = false;
        if (path == null || !canvas.getKey().equals(pathKey)) {
            path = canvas.newPath();
            pathKey = canvas.getKey();
            updated = true;
        }
        // updateCorners is evaluated first so it runs even when the path was just recreated.
        // Swapping the operands would skip it and leave stale corners.
        if (updateCorners(hw, hh) || updated) {
            path.reset();
            path.moveTo(corner1X, corner1Y);
            path.lineTo(corner2X, corner2Y);
            // The order corner1, corner2, -corner1, -corner2 walks around the rectangle without
            // crossing.
            path.lineTo(-corner1X, -corner1Y);
            path.lineTo(-corner2X, -corner2Y);
            path.close();
        }
        if (fill) {
            canvas.fillPath(path);
        } else {
            canvas.drawPath(path);
        }
    }

    /**
     * @param x label center x
     * @param y label center y
     */
    void drawCorners(final double x, final double y, final double hw, final double hh,
            final BoundingBox bb) {
        updateCorners(hw, hh);
        bb.includePoint(x + corner1X, y + corner1Y);
        bb.includePoint(x + corner2X, y + corner2Y);
        bb.includePoint(x - corner1X, y - corner1Y);
        bb.includePoint(x - corner2X, y - corner2Y);
    }

    /**
     * @param x label center x
     * @param y label center y
     */
    void addCorners(final double x, final double y, final double hw, final double hh, final ArrayDoubleList r) {
        updateCorners(hw, hh);
        // Appends eight values: x then y of each corner, in path order.
        r.add(x + corner1X);
        r.add(y + corner1Y);
        r.add(x + corner2X);
        r.add(y + corner2Y);
        r.add(x - corner1X);
        r.add(y - corner1Y);
        r.add(x - corner2X);
        r.add(y - corner2Y);
    }

    /**
     * result needs at least 4 slots. Values are relative to the label center.
     */
    void getCorners(double[] result, double hw, final double hh) {
        updateCorners(hw, hh);
        result[0] = corner1X;
        result[1] = corner1Y;
        result[2] = corner2X;
        result[3] = corner2Y;
    }

    /**
     * @param x point relative to label center
     * @param y point relative to label center
     * @return true if label contains point
     */
    boolean containsPoint(final double x, final double y, final double hw, final double hh, final double precision) {
        scratch[0] = x;
        scratch[1] = y;
        // Uses the current angle of the source. The point is rotated
        // back into the unrotated frame, then tested against inclusive bounds.
        GeometryUtils.rotateAround(scratch, 0, 0, -source.getAngle());
        final double halfSize = source.getHalfSize();
        final double maxX = hw / 2 + halfSize;
        final double maxY = hh / 2 + halfSize;
        return scratch[0] >= -maxX && scratch[0] <= +maxX && scratch[1] >= -maxY && scratch[1] <= +maxY;
    }

    /** Same as {@link #containsPoint(double, double, double, double, double)}. */
    boolean hitTest(final double x, final double y, final double hw, final double hh, final double precision) {
        return containsPoint(x, y, hw, hh, precision);
    }

}
