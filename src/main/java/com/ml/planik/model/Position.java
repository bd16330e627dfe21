package com.ml.planik.model;

import com.ml.planik.view.EdgeSegment;

import java.util.List;

/**
 * Mutable position with an angle, a scale and child points.
 */
public final class Position implements PointSource {

    /**
     * X.
     */
    public double x;
    /**
     * Y.
     */
    public double y;
    /**
     * Angle.
     */
    public double angle;
    /**
     * The scale.
     */
    public double scale;
    /**
     * the children.
     */
    public PointSource[] children;

    /**
     * A list of edge segments.
     */
    public List<EdgeSegment> shapes;
    /** Set when a constrained search had to move the point back from where it was snapped. */
    public boolean adjusted;

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    /**
     * Creates position.
     *
     * @param x x
     * @param y y
     */
    public Position(final double x, final double y) {
        // Angle becomes 0. Scale stays 0 and children and shapes stay null.
        this(x, y, 0);
    }

    /**
     * Creates position.
     *
     * @param x     x
     * @param y     y
     * @param angle angle
     */
    public Position(final double x, final double y, final double angle) {
        // Scale is left at 0, and children and shapes are left null.
        this.x = x;
        this.y = y;
        this.angle = angle;
    }

    /**
     * Creates position.
     *
     * @param x        x
     * @param y        y
     * @param angle    angle
     * @param scale    scale
     * @param children children
     */
    public Position(final double x, final double y, final double angle, final double scale, final PointSource... children) {
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.scale = scale;
        // Keeps the varargs array itself, so an array passed by the caller is shared with this
        // position.
        this.children = children;
    }

    /**
     * Sets the coordinates and the angle.
     *
     * @param x     The x
     * @param y     The y
     * @param angle The angle
     * @return this position
     */
    public Position setPosition(final double x, final double y, final double angle) {
        this.x = x;
        this.y = y;
        this.angle = angle;
        return this;
    }

    /**
     * Sets the children.
     *
     * @param children The children
     * @return this position
     */
    public Position setChildren(final PointSource... children) {
        this.children = children;
        return this;
    }

    /**
     * Moves by the given offsets.
     *
     * @param x The x offset
     * @param y The y offset
     */
    public void translate(double x, double y) {
        this.x += x;
        this.y += y;
    }

    /**
     * Copies values from another position.
     *
     * @param dest The position
     */
    /** Records that a constrained search moved this point back from the snapped one. */
    public void markAdjusted() {
        adjusted = true;
    }

    void setTo(final Position dest) {
        // Copies only x and y from the argument into this position. Angle, scale and children keep
        // their values.
        x = dest.x;
        y = dest.y;
    }

    /**
     * Sets this position to the midpoint of two positions and drops the children.
     *
     * @param position1 the first position
     * @param position2 the second position
     */
    void setMidpoint(final Position position1, final Position position2) {
        // Example: (0,0) and (4,2) give (2,1). Angle and scale are kept.
        this.x = (position1.x + position2.x) / 2.0;
        this.y = (position1.y + position2.y) / 2.0;
        this.children = null;
    }

    /**
     * Moves along vector given distance.
     *
     * @param unit1    The vector
     * @param distance The distance
     */
    public void moveAlong(final Vector unit1, final double distance) {
        // The step is distance times the vector's components. With a unit vector the step length
        // equals distance: (0.6,0.8) and 5 move by (3,4).
        this.x += unit1.x * distance;
        this.y += unit1.y * distance;
    }

    /**
     * Like setPosition but keeps the angle. Returns this for chaining.
     */
    public Position setXY(final double x, final double y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
