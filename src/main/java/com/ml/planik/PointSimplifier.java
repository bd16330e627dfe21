package com.ml.planik;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins a drawn polyline: a point is kept when its squared distance from the point kept before it is at least the
 * tolerance, so the crowded points of a slow finger go and the stroke keeps its corners and straight runs for the
 * cleanup passes that follow.
 */
public final class PointSimplifier {
    private PointSimplifier() {
    }

    /**
     * @param points    {x, y} entries, in drawing order
     * @param tolerance smallest squared distance between two points kept
     * @return a new list with the first point and each point far enough from the one kept before it (the same arrays)
     */
    public static List<double[]> simplify(List<double[]> points, double tolerance) {
        List<double[]> result = new ArrayList<double[]>();
        for (double[] p : points) {
            double[] last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last == null || GeometryUtils.squaredDistance(last[0], last[1], p[0], p[1]) >= tolerance) {
                result.add(p);
            }
        }
        return result;
    }
}
