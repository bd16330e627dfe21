/*
 * Holds a fixed sequence of Direction steps from a start point. The end point comes from summing
 * each step's dx and dy. A cost is also derived, in which each diagonal step (both dx and dy
 * nonzero) counts as sqrt(2)/2 instead of 1. Two paths are equal when their start, end and step
 * sequence all match.
 */
package com.ml.planik.e;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class OutlinePath {
    /**
     * Added once per diagonal step, so four steps of which two are diagonal cost 4 + 2 × (−0.293)
     * ≈ 3.414.
     */
    static private final double CORNER_FACTOR = Math.sqrt(2) / 2 - 1;
    private final int startX;
    private final int startY;
    private final Direction[] segmentArray;
    private final List<Direction> segmentList;
    private final int endX;
    private final int endY;
    private final double cost;

    public OutlinePath(int startX, int startY, List<Direction> segments) {
        this(startX, startY, segments.toArray(new Direction[segments.size()]));
    }

    public OutlinePath(int startX, int startY, Direction[] segments) {
        this.startX = startX;
        this.startY = startY;
        // equals, hashCode and toString read this clone, so later writes to the caller's array do
        // not change them.
        this.segmentArray = segments.clone();
        this.segmentList = Collections.unmodifiableList(Arrays.asList(segments));
        int x, y, c;
        x = startX;
        y = startY;
        c = 0;
        // A single pass finds the end point and counts the diagonal steps.
        for (Direction p : segments) {
            x += p.dx;
            y += p.dy;
            if (p.dx != 0 && p.dy != 0) c++;
        }

        endX = x;
        endY = y;

        cost = segments.length + c * CORNER_FACTOR;
    }

    public List<Direction> getSegments() {
        return segmentList;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof OutlinePath)) return false;

        OutlinePath segment = (OutlinePath) other;

        if (startX != segment.startX) return false;
        if (startY != segment.startY) return false;
        if (endX != segment.endX) return false;
        if (endY != segment.endY) return false;
        if (!Arrays.equals(segmentArray, segment.segmentArray)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the start and the steps; the end follows from them, so paths that are equal
        // under equals always hash alike.
        return startX ^ (startY * 7) ^ Arrays.hashCode(segmentArray);
    }

    @Override
    public String toString() {
        return "X: " + startX + ", Y: " + startY + " " + Arrays.toString(segmentArray);
    }
}
