package com.ml.planik;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Samples a 2D outline in the x-z plane into points: straight points, quadratic and cubic curves,
 * bends, rounded rectangles and a smoothed curve through the points. A subclass stores the points
 * through addPoint(x, z), tells where the outline ends now and, to be smoothed, drops its points.
 * Curves are cut into pieces of the given step along their parameter, so 0.25 gives 4 pieces. The trailing tag of each call is the caller's and is not kept.
 */
public abstract class PathBuilder {

    protected abstract double getTailX();

    protected abstract double getTailZ();

    protected abstract void addPoint(double x, double z);

    /**
     * Drops every point stored so far; smooth calls it before it stores the smoothed outline.
     * Subclasses that are smoothed must implement it.
     */
    protected void resetPoints() {
        throw new UnsupportedOperationException("this path cannot be smoothed");
    }

    /**
     * The points added since the last smooth, x and z in turn.
     */
    private final ArrayDoubleList recorded = new ArrayDoubleList();
    private boolean hasLast;
    /** Whether lastX, lastZ hold the current end, which a smooth keeps. */
    private boolean hasEnd;
    private double lastX, lastZ;

    private void point(double x, double z) {
        if (!hasLast || x != lastX || z != lastZ) {
            addPoint(x, z);
            recorded.add(x);
            recorded.add(z);
            hasLast = true;
            hasEnd = true;
            lastX = x;
            lastZ = z;
        }
    }

    private static int pieces(double step) {
        return step <= 0 || step >= 1 ? 1 : (int) Math.ceil(1 / step - 1e-9);
    }

    /**
     * Replaces the points added since the last smooth by a smooth curve through them (a
     * Catmull-Rom spline, cut into pieces of the given step between each two points).
     */
    public PathBuilder smooth(double step, Object tag) {
        int n = recorded.size() / 2;
        double[] p = recorded.toArray();
        recorded.clear();
        if (n < 3) {
            return this;
        }
        resetPoints();
        hasLast = false;
        point(p[0], p[1]);
        int pieces = pieces(step);
        for (int i = 0; i < n - 1; i++) {
            int a = Math.max(i - 1, 0) * 2, b = i * 2, c = (i + 1) * 2, d = Math.min(i + 2, n - 1) * 2;
            for (int k = 1; k <= pieces; k++) {
                double t = (double) k / pieces;
                double t2 = t * t, t3 = t2 * t;
                point(0.5 * (2 * p[b] + (p[c] - p[a]) * t + (2 * p[a] - 5 * p[b] + 4 * p[c] - p[d]) * t2
                                + (3 * p[b] - p[a] - 3 * p[c] + p[d]) * t3),
                        0.5 * (2 * p[b + 1] + (p[c + 1] - p[a + 1]) * t + (2 * p[a + 1] - 5 * p[b + 1] + 4 * p[c + 1] - p[d + 1]) * t2
                                + (3 * p[b + 1] - p[a + 1] - 3 * p[c + 1] + p[d + 1]) * t3));
            }
        }
        // the smoothed outline is complete: the next point starts afresh, and a curve from its end
        recorded.clear();
        hasLast = false;
        return this;
    }

    /**
     * Same as smooth.
     */
    public PathBuilder setSmoothing(double step, Object tag) {
        return smooth(step, tag);
    }

    /**
     * Adds the point; a point equal to the current end is skipped.
     */
    public PathBuilder addPoint(double x, double z, Object tag) {
        point(x, z);
        return this;
    }

    /**
     * Same as addPoint.
     */
    public PathBuilder moveTo(double x, double z, Object tag) {
        return addPoint(x, z, tag);
    }

    /**
     * Same as addPoint.
     */
    public PathBuilder connectTo(double x, double z, Object tag) {
        return addPoint(x, z, tag);
    }

    /**
     * Same as addPoint.
     */
    public PathBuilder lineTo(double x, double z) {
        return addPoint(x, z, null);
    }

    /**
     * Same as closePath.
     */
    public PathBuilder closeCurve() {
        return closePath();
    }

    /**
     * Repeats the current end point, which leaves a sharp edge there.
     */
    public PathBuilder closePath() {
        addPoint(getTailX(), getTailZ());
        return this;
    }

    /**
     * A quadratic curve from the current end, pulled towards the control point, to x, z.
     */
    public PathBuilder addCurve(double controlX, double controlZ, double x, double z, double step, Object tag) {
        double x0 = hasEnd ? lastX : controlX;
        double z0 = hasEnd ? lastZ : controlZ;
        int n = pieces(step);
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double u = 1 - t;
            point(u * u * x0 + 2 * u * t * controlX + t * t * x, u * u * z0 + 2 * u * t * controlZ + t * t * z);
        }
        return this;
    }

    /**
     * Same as the quadratic addCurve.
     */
    public PathBuilder addArc(double controlX, double controlZ, double x, double z, double step, Object tag) {
        return addCurve(controlX, controlZ, x, z, step, tag);
    }

    /**
     * Same as the bent addCurve.
     */
    public PathBuilder curveTo(double x1, double z1, double x2, double z2, double bend, double step, Object tag) {
        return addCurve(x1, z1, x2, z2, bend, step, tag);
    }

    /**
     * Same as the cubic addCurve.
     */
    public PathBuilder addPoint(double c1x, double c1z, double c2x, double c2z, double x, double z, double step, Object tag) {
        return addCurve(c1x, c1z, c2x, c2z, x, z, step, tag);
    }

    /**
     * A curve from x1, z1 to x2, z2 whose middle lies bend to the left of the straight line.
     */
    public PathBuilder addCurve(double x1, double z1, double x2, double z2, double bend, double step, Object tag) {
        point(x1, z1);
        double length = Math.hypot(x2 - x1, z2 - z1);
        if (length == 0) {
            return this;
        }
        // a quadratic's middle lies halfway to its control point
        double controlX = (x1 + x2) / 2 - 2 * bend * (z2 - z1) / length;
        double controlZ = (z1 + z2) / 2 + 2 * bend * (x2 - x1) / length;
        return addCurve(controlX, controlZ, x2, z2, step, tag);
    }

    /**
     * A cubic curve from the current end with the two control points to x, z.
     */
    public PathBuilder addCurve(double c1x, double c1z, double c2x, double c2z, double x, double z, double step, Object tag) {
        double x0 = hasEnd ? lastX : c1x;
        double z0 = hasEnd ? lastZ : c1z;
        int n = pieces(step);
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double u = 1 - t;
            double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
            point(a * x0 + b * c1x + c * c2x + d * x, a * z0 + b * c1z + c * c2z + d * z);
        }
        return this;
    }

    /**
     * The rectangle from x, z of width by depth, its corners rounded with radii r0 (at x, z), r1
     * (at x + width, z), r2 (opposite r0) and r3, all sampled at the same step.
     */
    public PathBuilder addRoundedRect(double x, double z, double width, double depth,
                                      double r0, double r1, double r2, double r3, double step) {
        return addRoundedRect(x, z, width, depth, r0, r1, r2, r3, step, step, step, step);
    }

    /**
     * Same as the rounded rectangle with one step.
     */
    public PathBuilder addArc(double x, double z, double width, double depth,
                              double r0, double r1, double r2, double r3, double step) {
        return addRoundedRect(x, z, width, depth, r0, r1, r2, r3, step);
    }

    /**
     * As above, with a step for each corner.
     */
    public PathBuilder addRoundedRect(double x, double z, double width, double depth,
                                      double r0, double r1, double r2, double r3,
                                      double s0, double s1, double s2, double s3) {
        double[] cx = {x, x + width, x + width, x};
        double[] cz = {z, z, z + depth, z + depth};
        double[] r = {r0, r1, r2, r3};
        double[] s = {s0, s1, s2, s3};
        for (int i = 0; i < 4; i++) {
            int prev = (i + 3) % 4;
            int next = (i + 1) % 4;
            double radius = Math.min(r[i], Math.min(Math.abs(width), Math.abs(depth)) / 2);
            if (radius <= 0) {
                point(cx[i], cz[i]);
                continue;
            }
            double inLength = Math.hypot(cx[i] - cx[prev], cz[i] - cz[prev]);
            double outLength = Math.hypot(cx[next] - cx[i], cz[next] - cz[i]);
            point(cx[i] + (cx[prev] - cx[i]) * radius / inLength, cz[i] + (cz[prev] - cz[i]) * radius / inLength);
            addCurve(cx[i], cz[i], cx[i] + (cx[next] - cx[i]) * radius / outLength,
                    cz[i] + (cz[next] - cz[i]) * radius / outLength, s[i], null);
        }
        return this;
    }
}
