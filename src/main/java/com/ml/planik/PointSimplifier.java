package com.ml.planik;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces a drawn polyline to the points that shape it (Douglas-Peucker): a point is kept when it lies further than
 * the tolerance from the line between the points kept around it.
 */
public final class PointSimplifier {
    private PointSimplifier() {
    }

    /**
     * @param points    {x, y} entries, in drawing order
     * @param tolerance largest distance a dropped point may lie from the simplified line
     * @return a new list with the first and last point and the points needed in between (the same arrays)
     */
    public static List<double[]> simplify(List<double[]> points, double tolerance) {
        if (points.size() < 3) {
            return new ArrayList<double[]>(points);
        }
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        mark(points, 0, points.size() - 1, tolerance, keep);
        List<double[]> result = new ArrayList<double[]>();
        for (int i = 0; i < points.size(); i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    private static void mark(List<double[]> points, int first, int last, double tolerance, boolean[] keep) {
        if (last - first < 2) {
            return;
        }
        double[] a = points.get(first);
        double[] b = points.get(last);
        int farthest = -1;
        double maxDistance = tolerance;
        for (int i = first + 1; i < last; i++) {
            double[] p = points.get(i);
            double d = segmentDistance(p, a, b);
            if (d > maxDistance) {
                maxDistance = d;
                farthest = i;
            }
        }
        if (farthest >= 0) {
            keep[farthest] = true;
            mark(points, first, farthest, tolerance, keep);
            mark(points, farthest, last, tolerance, keep);
        }
    }

    /**
     * Distance from p to the segment a-b; a closed scribble whose ends meet measures from that point.
     */
    private static double segmentDistance(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2));
        return GeometryUtils.length(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy);
    }
}
