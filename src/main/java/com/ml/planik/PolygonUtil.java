/*
 * Bridges plan geometry and the Clipper polygon library, which works on long coordinates. Values
 * are scaled by 10000, keeping four decimal places, and scaled back when points reach renderers,
 * bounding boxes or coordinate lists. The boolean helpers build a clipper, add subject and clip
 * paths, and run union, difference or intersection with the non-zero fill rule. The offset helpers
 * grow or shrink outlines by a distance in unscaled units, and a point's Z value can carry a path
 * id and direction bits.
 */
package com.ml.planik;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.ClipperOffset;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;
import de.lighti.clipper.PolyTree;

import com.ml.planik.model.Position;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.dxf.Renderer;

import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Helper functions for Clipper library.
 */
public final class PolygonUtil {
    /**
     * Inverse of toScaled: 12345 becomes 1.2345.
     */
    public static double toScaledValue(long value) {
        return value / 10000.;
    }

    /**
     * Areas carry the scale squared, so it is divided out twice.
     */
    public static double fromScaledArea(double value) {
        return value / 10000. / 10000.;
    }

    /**
     * Math.round rounds half up, so 1.23456 becomes 12346.
     */
    public static long toScaled(double value) {
        return Math.round(value * 10000);
    }

    public static Point.LongPoint toPoint(double x, double y) {
        return new Point.LongPoint(toScaled(x), toScaled(y));
    }

    public static Point.LongPoint toPointWithId(double x, double y, int pathId) {
        // Z holds pathId * 2, masked to its low 32 bits so that a negative id is stored unsigned
        // rather than sign-extended.
        return new Point.LongPoint(toScaled(x), toScaled(y), pathId * 2 & 0xffffffffL);
    }

    /**
     * Z packs the path id with a direction. For pathId 5, direction 1 gives 11, direction 2 gives
     * -10, direction 3 gives -11 and any other value gives 10, each masked to 32 bits.
     */
    public static Point.LongPoint toPointWithFlags(double x, double y, int pathId, int direction) {
        int id = pathId * 2;
        if (direction == 2) {
            id = -id;
        } else if (direction == 3) {
            id = -id - 1;
        } else if (direction == 1) {
            id += 1;
        }
        return new Point.LongPoint(toScaled(x), toScaled(y), id & 0xffffffffL);
    }

    public static Point.LongPoint toPointFromVector(Position translated) {
        return new Point.LongPoint(toScaled(translated.x), toScaled(translated.y));
    }

    /**
     * Both groups must hold and the second bound is the larger. So a point counts as out of range
     * only when a coordinate's magnitude exceeds 0x3fffffffffffffff.
     */
    public static boolean isOutOfRange(Point.LongPoint point) {
        return (point.getX() > 0x3fffffffL || point.getY() > 0x3fffffffL
                || -point.getX() > 0x3fffffffL || -point.getY() > 0x3fffffffL) &&
                (point.getX() > 0x3fffffffffffffffL || point.getY() > 0x3fffffffffffffffL
                || -point.getX() > 0x3fffffffffffffffL || -point.getY() > 0x3fffffffffffffffL);
    }

    /**
     * Runs a non-zero union over whatever the caller has already added to clipper, and returns the
     * outlines in a new Paths.
     */
    public static Paths emptyUnion(Clipper clipper) {
        Paths result = new Paths();
        clipper.execute(Clipper.ClipType.UNION, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    public static Paths emptyDifference(Clipper clipper) {
        Paths result = new Paths();
        clipper.execute(Clipper.ClipType.DIFFERENCE, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    /**
     * The caller must have added paths to offset. Distance is in unscaled units and is multiplied
     * by the scale here.
     */
    public static Paths offsetPath(ClipperOffset offset, double distance) {
        Paths result = new Paths();
        offset.execute(result, distance * 10000);
        return result;
    }

    public static Paths offsetPolygon(Paths polygon, double distance) {
        Paths result = new Paths();
        // Uses miter limit 2.0 and arc tolerance 0.25; each polygon is treated as closed with
        // mitred corners.
        ClipperOffset offset = new ClipperOffset(2.0, 0.25);
        offset.addPaths(polygon, Clipper.JoinType.MITER, Clipper.EndType.CLOSED_POLYGON);
        offset.execute(result, distance * 10000);
        return result;
    }

    public static Paths subtractPaths(Paths paths, Paths hole) {
        // With nothing to subtract, the same paths object is returned rather than a copy.
        if (hole == null || hole.isEmpty() || paths.isEmpty()) {
            return paths;
        }
        Clipper clipper = new DefaultClipper(0);
        clipper.addPaths(paths, Clipper.PolyType.SUBJECT, true);
        clipper.addPaths(hole, Clipper.PolyType.CLIP, true);
        paths = new Paths();
        clipper.execute(Clipper.ClipType.DIFFERENCE, paths, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return paths;
    }

    /**
     * Unlike subtractPaths, this always runs the clipper, treating a null hole as empty, and
     * returns nested outlines as a PolyTree.
     */
    public static PolyTree subtractPathsOrEmpty(Paths paths, Paths hole) {
        Clipper clipper = new DefaultClipper(0);
        clipper.addPaths(paths, Clipper.PolyType.SUBJECT, true);
        if (hole == null) {
            hole = new Paths();
        }
        clipper.addPaths(hole, Clipper.PolyType.CLIP, true);
        PolyTree result = new PolyTree();
        clipper.execute(Clipper.ClipType.DIFFERENCE, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    public static PolyTree subtractPath(Path path, Paths hole) {
        Clipper clipper = new DefaultClipper(0);
        clipper.addPath(path, Clipper.PolyType.SUBJECT, true);
        clipper.addPaths(hole, Clipper.PolyType.CLIP, true);
        PolyTree result = new PolyTree();
        clipper.execute(Clipper.ClipType.DIFFERENCE, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    /**
     * Returns null when the polygon or region is empty, or when the hole covers the whole polygon.
     * Otherwise it returns the polygon minus the hole, intersected with the region.
     */
    public static PolyTree clipToRegion(Paths polygon, Paths hole, Paths region) {
        if (polygon.isEmpty() || region.isEmpty()) {
            return null;
        }
        Clipper clipper = new DefaultClipper(0);
        if (hole != null && !hole.isEmpty()) {
            Paths result = new Paths();
            clipper.addPaths(polygon, Clipper.PolyType.SUBJECT, true);
            clipper.addPaths(hole, Clipper.PolyType.CLIP, true);
            clipper.execute(Clipper.ClipType.DIFFERENCE, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
            // Clearing drops the first subject and clip, so the intersection below sees only the
            // trimmed polygon and the region.
            clipper.clear();
            polygon = result;
        }
        if (polygon.isEmpty()) {
            return null;
        }
        clipper.addPaths(polygon, Clipper.PolyType.SUBJECT, true);
        clipper.addPaths(region, Clipper.PolyType.CLIP, true);
        PolyTree result = new PolyTree();
        clipper.execute(Clipper.ClipType.INTERSECTION, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    public static void removeOutOfRange(Path path) {
        for (int i = 0; i < path.size(); i++) {
            if (isOutOfRange(path.get(i))) {
                // Stepping back re-examines the point that shifted into index i.
                path.remove(i);
                i--;
            }
        }
    }

    public static void drawPolygon(Renderer renderer, Path path) {
        for (Point.LongPoint point : path) {
            drawPoint(renderer, point);
        }
        // Points are sent in unscaled units, and the polygon is closed after the last one.
        renderer.closePolygon();
    }

    public static void drawPaths(Renderer renderer, Paths path) {
        // A single beginPath call covers all polygons in the Paths.
        renderer.beginPath();
        for (Path poly : path) {
            drawPolygon(renderer, poly);
        }
    }

    /**
     * Only widens the bounding box by each contour point in unscaled units; nothing is drawn.
     */
    public static void drawPath(Path contour, BoundingBox boundingBox) {
        for (Point.LongPoint point : contour) {
            boundingBox.includePoint(point.getX() / 10000., point.getY() / 10000.);
        }
    }

    public static void pointToArray(Point.LongPoint point, double[] coords) {
        coords[0] = point.getX() / 10000.;
        coords[1] = point.getY() / 10000.;
        // Z is copied only when the array has room for it.
        if (coords.length >= 3) {
            coords[2] = point.getZ() / 10000.;
        }
    }

    static void drawPoint(Renderer renderer, Point.LongPoint point) {
        renderer.addPoint(point.getX() / 10000., point.getY() / 10000.);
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
    public static boolean collectNonSimple(Clipper clipper, Path polygon, Clipper.PolyType type, List<Path> result) {
        // Paths of two or fewer points, and any that addPath rejects, go to result instead of the
        // clipper.
        boolean nonSimple = polygon.size() <= 2 || !clipper.addPath(polygon, type, true);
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
    public static boolean collectNonSimpleAll(Clipper clipper, Paths polygons, Clipper.PolyType type, List<Path> result) {
        boolean ret = false;
        for (Path polygon : polygons) {
            // Uses |= rather than || so that every polygon is still offered to the clipper after
            // one is accepted.
            ret |= collectNonSimple(clipper, polygon, type, result);
        }
        return ret;
    }

    public static ArrayDoubleList toCoordinateList(List<Point.LongPoint> input) {
        // Builds a flat list in unscaled units, x then y for each point, sized for all of them up
        // front.
        ArrayDoubleList jtsPoly = new ArrayDoubleList(input.size() * 2);
        for (Point.LongPoint point : input) {
            jtsPoly.add(point.getX() / 10000.);
            jtsPoly.add(point.getY() / 10000.);
        }
        return jtsPoly;
    }
}
