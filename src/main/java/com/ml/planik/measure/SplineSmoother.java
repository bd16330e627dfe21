/*
 * Offsets a closed polygon, given as interleaved x,y values, sideways by a fixed distance.
 * computeControlPoints shifts each edge along its perpendicular, and each output vertex is where
 * two consecutive shifted edges cross. The work buffers are static and shared by every call, so
 * calls must not overlap across threads.
 */
package com.ml.planik.measure;

import com.ml.planik.GeometryUtils;

import org.apache.commons.collections.primitives.ArrayDoubleList;

public class SplineSmoother {

    //reused between all runs
    private static final double[] smoothedPoint = new double[2];
    private static final double[] segmentPoints = new double[4];
    private static final double[] previousControls = new double[4];



    public static ArrayDoubleList smoothCurve(final ArrayDoubleList intCoords, double smoother) {
        final int size = intCoords.size();
        final int polyCount = size / 2;
        final ArrayDoubleList smoothed = new ArrayDoubleList(size);
        // The polygon is closed: the first edge pairs vertex 0 with the last vertex, and
        // previousControls starts as the edge from the last vertex to the one before it. At least
        // two points are needed, or the index polyCount - 2 is negative.
        int from = polyCount - 1;

        computeControlPoints(intCoords, from, polyCount - 2, smoother, previousControls);
        for (int i = 0; i < polyCount; i++) {
            computeControlPoints(intCoords, i, from, smoother, segmentPoints);

            // Crossing shifted edge (i, i-1) with shifted edge (i-1, i-2) gives the offset of
            // vertex i-1. Output point 0 therefore belongs to the last input vertex, and the rest
            // follow one place behind.
            GeometryUtils.segmentIntersection(smoothedPoint,
                    segmentPoints[0], segmentPoints[1],
                    segmentPoints[2], segmentPoints[3],
                    previousControls[0], previousControls[1],
                    previousControls[2], previousControls[3],
                    false, 0);
            smoothed.add(smoothedPoint[0]);
            smoothed.add(smoothedPoint[1]);

            // The current edge becomes the previous edge for the next vertex.
            System.arraycopy(segmentPoints, 0, previousControls, 0, segmentPoints.length);
            from = i;
        }
        return smoothed;
    }

    private static void computeControlPoints(final ArrayDoubleList src, int from, int to, final double smooth, double[] ret) {
        final double startX = src.get(from * 2);
        final double startY = src.get(from * 2 + 1);
        final double endX = src.get(to * 2);
        final double endY = src.get(to * 2 + 1);
        double dx = endX - startX;
        double dy = endY - startY;
        double length = GeometryUtils.length(dx, dy);
        // Scales the direction to length smooth; coincident points make the length zero and the
        // offsets non-finite.
        double norm = smooth / length;
        dx *= norm;
        dy *= norm;
        // Both ends move by (dy, -dx), the direction turned a quarter turn. Start (0,0), end
        // (10,0) and smooth 2 give (0,-2) and (10,-2).
        ret[0] = startX + dy;
        ret[1] = startY - dx;
        ret[2] = endX + dy;
        ret[3] = endY - dx;
    }
}
