package de.lighti.clipper;

/**
 * Stand-in for the outside polygon-clipping library's Clipper interface (de.lighti.clipper, not served here),
 * written from this project's callers: boolean operations on closed integer polygons.
 */
public interface Clipper {

    enum ClipType {
        INTERSECTION, UNION, DIFFERENCE
    }

    enum EndType {
        CLOSED_POLYGON
    }

    enum JoinType {
        MITER
    }

    /**
     * How overlapping rings of one kind fill: any non-zero winding, or a winding above zero (counter-clockwise rings
     * count +1, clockwise rings -1).
     */
    enum PolyFillType {
        NON_ZERO, POSITIVE
    }

    enum PolyType {
        SUBJECT, CLIP
    }

    /**
     * Gives the Z value of a point the operation creates where two input edges cross; the edges are given by their
     * end points.
     */
    interface ZFillCallback {
        void zFill(Point.LongPoint bot1, Point.LongPoint top1, Point.LongPoint bot2, Point.LongPoint top2,
                Point.LongPoint pt);
    }

    /**
     * Adds a closed polygon; returns false, adding nothing, for a polygon with fewer than three distinct points or
     * all its points on one line.
     */
    boolean addPath(Path path, PolyType polyType, boolean closed);

    /**
     * Adds every polygon; returns true when at least one was taken.
     */
    boolean addPaths(Paths paths, PolyType polyType, boolean closed);

    void clear();

    boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType);

    boolean execute(ClipType clipType, PolyTree polytree, PolyFillType subjFillType, PolyFillType clipFillType);
}
