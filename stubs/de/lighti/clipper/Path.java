package de.lighti.clipper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the outside polygon-clipping library's Path (de.lighti.clipper, not served here), written
 * from this project's callers: a closed polygon as a list of integer points.
 */
public class Path extends ArrayList<Point.LongPoint> {
    private static final long serialVersionUID = 1L;

    public Path() {
    }

    public Path(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Signed area by the shoelace formula: positive when the points run counter-clockwise with y pointing up.
     */
    public double area() {
        int n = size();
        if (n < 3) {
            return 0;
        }
        double sum = 0;
        Point.LongPoint prev = get(n - 1);
        for (Point.LongPoint p : this) {
            sum += ((double) prev.getX() + p.getX()) * ((double) prev.getY() - p.getY());
            prev = p;
        }
        return -sum / 2;
    }

    /**
     * True for a counter-clockwise (positive area) polygon, the orientation of outer rings in clipping results.
     */
    public boolean orientation() {
        return area() >= 0;
    }

    public void reverse() {
        Collections.reverse(this);
    }
}
