package com.ml.planik.view;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;

/**
 * Contains a bounding box (minims and maximums for x, y)
 */
public class BoundingBox {
    public static final BoundingBox EMPTY = new BoundingBox();

    protected double minX;
    protected double minY;
    protected double maxX;
    protected double maxY;

    private static double minOf(double a, double b) {
        return a < b ? a : b;
    }

    private static double maxOf(double a, double b) {
        return a > b ? a : b;
    }

    public BoundingBox() {
        reset();
    }

    public BoundingBox(BoundingBox b) {
        minX = b.minX;
        maxX = b.maxX;
        minY = b.minY;
        maxY = b.maxY;
    }

    /**
     * Returns the minimum X coordinate.
     */
    public double getMinX() {
        return minX;
    }

    /**
     * Returns the minimum Y coordinate.
     */
    public double getMinY() {
        return minY;
    }

    /**
     * Returns the center X coordinate.
     */
    public double getCenterX() {
        return (minX + maxX) / 2;
    }

    /**
     * Returns the center Y coordinate.
     */
    public double getCenterY() {
        return (minY + maxY) / 2;
    }

    /**
     * Resets (Makes the box empty)
     */
    public void reset() {
        // Opposite extremes make the first includePoint set both min and max. An empty box has
        // width and height of negative infinity.
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
    }

    public double getAspectRatio() {
        // Zero height gives infinity, or NaN if width is also zero; inflateIfDegenerate avoids
        // both.
        return getWidth() / getHeight();
    }

    public boolean isEmpty() {
        // Only minX is checked; it leaves Double.MAX_VALUE once a point with smaller x is
        // included.
        return minX == Double.MAX_VALUE;
    }

    /**
     * Extends the edges equally on all sides.
     */
    public void expand(double ammount) {
        minX -= ammount;
        minY -= ammount;
        maxX += ammount;
        maxY += ammount;
    }

    /**
     * Inflates degenerate boxes with 0 width or height.
     *
     * @return this
     */
    public BoundingBox inflateIfDegenerate() {
        // An empty box has no point to inflate around.
        if (isEmpty()) return this;
        // A single point (3, 5) becomes x 2.5..3.5, y 4.5..5.5.
        if (getWidth() == 0) {
            includePoint(minX - 0.5, minY);
            includePoint(maxX + 0.5, minY);
        }
        if (getHeight() == 0) {
            includePoint(minX, minY - 0.5);
            includePoint(minX, maxY + 0.5);
        }
        return this;
    }

    /**
     * Includes the specified coordinates in the box.
     */
    public void includePoint(double x, double y) {
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
    }

    /**
     * Includes a coordinate pair specified as an array in the box.
     */
    public void includeArray(double[] coords) {
        includePoint(coords[0], coords[1]);
    }

    /**
     * Includes a wall point coordinates in the box.
     */
    public void includeWallPoint(Position point) {
        includePoint(point.x, point.y);
    }

    /**
     * Includes the coordinates of another bounding box.
     */
    public void includeBox(BoundingBox box) {
        // Including an empty box's extremes would stretch this box over the whole double range.
        if (box.isEmpty()) return;
        includePoint(box.minX, box.minY);
        includePoint(box.maxX, box.maxY);
    }

    /**
     * Calculates whether a rectangle specified by its bounding points
     * intersects the bounding box.
     *
     * @param x0 x coordinate of a bounding point.
     * @param y0 y coordinate of a bounding point.
     * @param x1 x coordinate of a bounding point.
     * @param y1 y coordinate of a bounding point.
     * @return true if the rectangle overlaps this box, false if they are disjunct.
     */
    public boolean intersectsRect(double x0, double y0, double x1, double y1) {
        // The corners may come in any order; touching edges count as intersecting. An empty box
        // never intersects a finite rectangle.
        if (maxOf(x0, x1) < minX) return false;
        if (minOf(x0, x1) > maxX) return false;
        if (maxOf(y0, y1) < minY) return false;
        if (minOf(y0, y1) > maxY) return false;

        return true;
    }

    /**
     * Determines whether the bounding box intersects another bounding box.
     */
    public boolean intersectsBox(BoundingBox box) {
        // Bounds are inclusive: boxes sharing only an edge intersect.
        if (box.minX > maxX) return false;
        if (box.maxX < minX) return false;
        if (box.minY > maxY) return false;
        if (box.maxY < minY) return false;
        return true;
    }

    /**
     * Determines whether the bounding box intersects another bounding box extended by a margin.
     */
    public boolean intersectsBoxWithMargin(BoundingBox box, double margin) {
        // The margin widens the other box on every side; a negative margin shrinks it.
        if (box.minX - margin > maxX) return false;
        if (box.maxX + margin < minX) return false;
        if (box.minY - margin > maxY) return false;
        if (box.maxY + margin < minY) return false;
        return true;
    }

    /**
     * Checks whether this bounding box lies completely inside another.
     */
    public boolean containsBox(BoundingBox box) {
        // Strict comparisons: true only when this box lies strictly inside the argument, so shared
        // edges or equal boxes give false.
        return minX > box.minX && maxX < box.maxX && minY > box.minY && maxY < box.maxY;
    }

    /**
     * Returns true if the box contains the provided wall point.
     */
    public boolean containsPoint(Position p) {
        return containsXY(p.x, p.y);
    }

    /**
     * Returns whether this box contains the coordinates extended by margin on the bounds.
     */
    public boolean containsPointWithMargin(Position p, double margin) {
        // Inclusive on all sides, like containsXY.
        return p.x >= minX - margin && p.x <= maxX + margin && p.y >= minY - margin && p.y <= maxY + margin;
    }


    /**
     * Returns true if the box contains the provided  coordinates.
     */
    public boolean containsXY(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Returns the width of the box.
     */
    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }

    /**
     * Computes the intersection of an arbitrary line with the bounding box as a pair of (x, y) coordinates.
     * If there is no intersection returns null.
     */
    public double[] clipSegment(double x1, double y1, double x2, double y2) {
        double[] result;
        // Edges are tried in fixed order, minY, maxX, maxY, then minX, and the first hit is
        // returned, which need not be the one nearest (x1, y1).
        result = GeometryUtils.segmentIntersectionCoords(x1, y1, x2, y2, minX, minY, maxX, minY, true, 0);
        if (result != null) return result;
        result = GeometryUtils.segmentIntersectionCoords(x1, y1, x2, y2, maxX, minY, maxX, maxY, true, 0);
        if (result != null) return result;
        result = GeometryUtils.segmentIntersectionCoords(x1, y1, x2, y2, maxX, maxY, minX, maxY, true, 0);
        if (result != null) return result;
        result = GeometryUtils.segmentIntersectionCoords(x1, y1, x2, y2, minX, maxY, minX, minY, true, 0);
        if (result != null) return result;
        return null;
    }

    @Override
    public String toString() {
        return minX + ", " + minY + " ... " + maxX + ", " + maxY;
    }

    /** Same as {@link #getMinX()}. */
    public double getBaseX() {
        return getMinX();
    }

    /** Same as {@link #getMinY()}. */
    public double getBaseY() {
        return getMinY();
    }

    /** Same as {@link #includePoint(double, double)}. */
    public void include(double x, double y) {
        includePoint(x, y);
    }

    /** Same as {@link #intersectsBoxWithMargin(BoundingBox, double)}. */
    public boolean intersects(BoundingBox box, double margin) {
        return intersectsBoxWithMargin(box, margin);
    }

    /** Same as {@link #intersectsBoxWithMargin(BoundingBox, double)}. */
    public boolean isNear(BoundingBox box, double margin) {
        return intersectsBoxWithMargin(box, margin);
    }

    /** Same as {@link #containsPoint(Position)}. */
    public boolean contains(Position p) {
        return containsPoint(p);
    }

    /** Same as {@link #containsXY(double, double)}. */
    public boolean contains(double x, double y) {
        return containsXY(x, y);
    }

    /** Same as {@link #containsPointWithMargin(Position, double)}. */
    public boolean isNearPoint(Position p, double margin) {
        return containsPointWithMargin(p, margin);
    }

    /** Extent along y; same as {@link #getHeight()}. */
    public double getDepth() {
        return getHeight();
    }
}
