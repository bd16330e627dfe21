package com.ml.planik;

import a.a.a.a_2;
import a.a.a.c;
import a.a.a.d;
import a.a.a.g;
import a.a.a.h;
import a.a.a.k;
import a.a.a.i.b_2;

import com.ml.planik.model.Position;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.dxf.Renderer;

import java.util.List;

import org.apache.a.a.a.e;

/**
 * Helper functions for Clipper library.
 */
public final class PolygonUtil {
    /**
     * Coordinates are stored as integers in ten-thousandths, so 12345 becomes 1.2345.
     */
    public static double fromScaled(long value) {
        return value / 10000.;
    }

    /**
     * Area carries the scale factor twice, so it is divided by 10000 twice; 2e8 becomes 2.0.
     */
    public static double fromScaledArea(double value) {
        return value / 10000. / 10000.;
    }

    /**
     * Rounds to the nearest ten-thousandth, so 1.23456 becomes 12346.
     */
    public static long toScaled(double value) {
        return Math.round(value * 10000);
    }

    public static b_2 toPoint(double x, double y) {
        return new b_2(toScaled(x), toScaled(y));
    }

    public static b_2 toPointWithId(double x, double y, int pathId) {
        // The id is doubled so the lowest bit stays free, and masked to its lower 32 bits so it is
        // kept as an unsigned value; pathId 3 gives 6.
        return new b_2(toScaled(x), toScaled(y), pathId * 2 & 0xffffffffL);
    }

    /**
     * Direction is folded into the id: 1 gives 2p+1, 2 gives -2p, 3 gives -2p-1, and anything else
     * gives 2p. For pathId 3 that is 7, -6, -7 or 6, and negatives keep only their low 32 bits.
     */
    public static b_2 toPointWithFlags(double x, double y, int pathId, int direction) {
        int id = pathId * 2;
        if (direction == 2) {
            id = -id;
        } else if (direction == 3) {
            id = -id - 1;
        } else if (direction == 1) {
            id += 1;
        }
        return new b_2(toScaled(x), toScaled(y), id & 0xffffffffL);
    }

    public static b_2 toPointFromVector(Position translated) {
        return new b_2(toScaled(translated.x), toScaled(translated.y));
    }

    public static boolean isOutOfRange(b_2 point) {
        return (point.a() > 0x3fffffffL || point.b() > 0x3fffffffL
                || -point.a() > 0x3fffffffL || -point.b() > 0x3fffffffL) &&
                (point.a() > 0x3fffffffffffffffL || point.b() > 0x3fffffffffffffffL
                || -point.a() > 0x3fffffffffffffffL || -point.b() > 0x3fffffffffffffffL);
    }

    /**
     * Runs on whatever paths were already added to the clipper, with non-zero filling for both
     * subject and clip.
     */
    public static h emptyUnion(a_2 clipper) {
        h result = new h();
        clipper.a(a_2.a_3.UNION, result, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
        return result;
    }

    public static h emptyDifference(a_2 clipper) {
        h result = new h();
        clipper.a(a_2.a_3.DIFFERENCE, result, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
        return result;
    }

    /**
     * The offset must already hold its paths. The distance is given in plain units and is scaled
     * here to match the stored coordinates.
     */
    public static h offsetPath(c offset, double distance) {
        h result = new h();
        offset.a(result, distance * 10000);
        return result;
    }

    public static h offsetPolygon(h polygon, double distance) {
        h result = new h();
        c offset = new c(2.0, 0.25);
        offset.a(polygon, a_2.d.MITER, a_2.c.CLOSED_POLYGON);
        offset.a(result, distance * 10000);
        return result;
    }

    public static h subtractPaths(h paths, h hole) {
        // Returns the same paths instance when there is nothing to subtract, or nothing to
        // subtract from.
        if (hole == null || hole.isEmpty() || paths.isEmpty()) {
            return paths;
        }
        a_2 clipper = new d(0);
        clipper.a(paths, a_2.f.SUBJECT, true);
        clipper.a(hole, a_2.f.CLIP, true);
        // A new container receives the result, so the caller's paths object is not overwritten.
        paths = new h();
        clipper.a(a_2.a_3.DIFFERENCE, paths, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
        return paths;
    }

    /**
     * Unlike subtractPaths, this always runs the clipper; a null hole becomes empty, so the
     * subject comes back unchanged.
     */
    public static k subtractPathsOrEmpty(h paths, h hole) {
        a_2 clipper = new d(0);
        clipper.a(paths, a_2.f.SUBJECT, true);
        if (hole == null) {
            hole = new h();
        }
        clipper.a(hole, a_2.f.CLIP, true);
        k result = new k();
        clipper.a(a_2.a_3.DIFFERENCE, result, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
        return result;
    }

    public static k subtractPath(g path, h hole) {
        a_2 clipper = new d(0);
        clipper.a(path, a_2.f.SUBJECT, true);
        clipper.a(hole, a_2.f.CLIP, true);
        k result = new k();
        clipper.a(a_2.a_3.DIFFERENCE, result, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
        return result;
    }

    /**
     * Returns null, not an empty result, when the polygon or region is empty or the hole removes
     * everything. Callers must check for null.
     */
    public static k clipToRegion(h polygon, h hole, h region) {
        if (polygon.isEmpty() || region.isEmpty()) {
            return null;
        }
        a_2 clipper = new d(0);
        if (hole != null && !hole.isEmpty()) {
            h result = new h();
            clipper.a(polygon, a_2.f.SUBJECT, true);
            clipper.a(hole, a_2.f.CLIP, true);
            clipper.a(a_2.a_3.DIFFERENCE, result, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
            clipper.a();
            polygon = result;
        }
        // The hole may have consumed the whole polygon.
        if (polygon.isEmpty()) {
            return null;
        }
        clipper.a(polygon, a_2.f.SUBJECT, true);
        clipper.a(region, a_2.f.CLIP, true);
        k result = new k();
        clipper.a(a_2.a_3.INTERSECTION, result, a_2.e.NON_ZERO, a_2.e.NON_ZERO);
        return result;
    }

    public static void removeOutOfRange(g path) {
        for (int i = 0; i < path.size(); i++) {
            if (isOutOfRange(path.get(i))) {
                path.remove(i);
                // Steps back so the element that shifted into slot i is also checked.
                i--;
            }
        }
    }

    public static void drawPolygon(Renderer renderer, g path) {
        for (b_2 point : path) {
            drawPoint(renderer, point);
        }
        renderer.closePolygon();
    }

    public static void drawPaths(Renderer renderer, h path) {
        // The path is begun once, and each polygon inside it is closed separately.
        renderer.beginPath();
        for (g poly : path) {
            drawPolygon(renderer, poly);
        }
    }

    public static void drawPath(g contour, BoundingBox boundingBox) {
        for (b_2 point : contour) {
            boundingBox.includePoint(point.a() / 10000., point.b() / 10000.);
        }
    }

    public static void toCoordinates(b_2 point, double[] coords) {
        coords[0] = point.a() / 10000.;
        coords[1] = point.b() / 10000.;
        // The third value is filled only when the array has room; two-element arrays get x and y
        // only.
        if (coords.length >= 3) {
            coords[2] = point.c() / 10000.;
        }
    }

    static void drawPoint(Renderer renderer, b_2 point) {
        renderer.addPoint(point.a() / 10000., point.b() / 10000.);
    }

    /**
     * Verifies polygon is simple (does not self-intersect).
     * Appends non-simple polygon to a supplied list.
     *
     * @param clipper Clipper instance to be used.
     * @param polygon Polygon to check
     * @param result  Where to append if non-simple polygon is encountered.
     * @return {@code true} if polygon was added to the clipper, {@code false} if it was appended to supplied list.
     */
    public static boolean collectNonSimple(a_2 clipper, g polygon, a_2.f type, List<g> result) {
        // Polygons with two or fewer points never reach the clipper. A polygon the clipper refuses
        // is collected the same way.
        boolean nonSimple = polygon.size() <= 2 || !clipper.a(polygon, type, true);
        if (nonSimple) {
            result.add(polygon);
        }
        return !nonSimple;
    }

    /**
     * Verifies polygons are simple (do not self-intersect).
     * Appends non-simple polygon to a supplied list.
     *
     * @param clipper  Clipper instance to be used.
     * @param polygons Polygons to check
     * @param result   Where to append if non-simple polygon is encountered.
     * @return {@code true} if any polygon was added to the clipper,
     * {@code false} if all polygons were appended to supplied list
     */
    public static boolean collectNonSimpleAll(a_2 clipper, h polygons, a_2.f type, List<g> result) {
        boolean ret = false;
        for (g polygon : polygons) {
            // Non-short-circuit OR, so every polygon is offered and collected even after one has
            // succeeded.
            ret |= collectNonSimple(clipper, polygon, type, result);
        }
        return ret;
    }

    public static e toCoordinateList(List<b_2> input) {
        // Two slots per point, with x and y interleaved in plain units.
        e jtsPoly = new e(input.size() * 2);
        for (b_2 point : input) {
            jtsPoly.a(point.a() / 10000.);
            jtsPoly.a(point.b() / 10000.);
        }
        return jtsPoly;
    }
}
