/*
 * Does the library's boolean operations through JTS, and differs from the library in three ways:
 * open paths are refused, only the collinear option bit is read, and the edges given to the Z
 * callback are chosen by distance to the new point.
 */
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.noding.NodedSegmentString;
import org.locationtech.jts.noding.SegmentString;
import org.locationtech.jts.noding.snapround.SnapRoundingNoder;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;
import org.locationtech.jts.operation.polygonize.Polygonizer;

/**
 * Stand-in for the outside polygon-clipping library's DefaultClipper (de.lighti.clipper, not served here), written
 * from this project's callers. The geometry work goes to JTS: the rings of both kinds are noded together on the
 * integer grid (snap rounding), cut into faces, each face is kept by its subject and clip winding numbers under the
 * fill rules and the operation, and the kept faces are merged. Z values of input points are carried to the result;
 * points the operation creates get theirs from {@link #zFillFunction}.
 */
public class DefaultClipper implements Clipper {
    /** Option bit: keep points that lie on a straight run of the result's edges. */
    public static final int PRESERVE_COLINEAR = 4;

    static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(1.0));

    public ZFillCallback zFillFunction;

    private final boolean preserveCollinear;
    private final List<Path> subjects = new ArrayList<Path>();
    private final List<Path> clips = new ArrayList<Path>();

    public DefaultClipper() {
        this(0);
    }

    public DefaultClipper(int initOptions) {
        // Only the collinear bit is read. The library also honours its reverse-solution (1) and
        // strictly-simple (2) bits, which this stub ignores.
        preserveCollinear = (initOptions & PRESERVE_COLINEAR) != 0;
    }

    @Override
    public boolean addPath(Path path, PolyType polyType, boolean closed) {
        if (!closed) {
            // The library accepts open paths as subjects and throws only for an open clip path;
            // this stub refuses every open path.
            throw new IllegalArgumentException("only closed polygons are supported");
        }
        Path ring = new Path(path.size());
        for (Point.LongPoint p : path) {
            if (ring.isEmpty() || !samePosition(ring.get(ring.size() - 1), p)) {
                ring.add(p);
            }
        }
        while (ring.size() > 1 && samePosition(ring.get(0), ring.get(ring.size() - 1))) {
            ring.remove(ring.size() - 1);
        }
        if (ring.size() < 3 || allOnOneLine(ring)) {
            return false;
        }
        (polyType == PolyType.SUBJECT ? subjects : clips).add(ring);
        return true;
    }

    @Override
    public boolean addPaths(Paths paths, PolyType polyType, boolean closed) {
        boolean added = false;
        for (Path path : paths) {
            added |= addPath(path, polyType, closed);
        }
        return added;
    }

    @Override
    public void clear() {
        subjects.clear();
        clips.clear();
    }

    @Override
    public boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType) {
        List<Polygon> polygons = polygons(compute(clipType, subjFillType, clipFillType));
        solution.clear();
        for (Polygon polygon : polygons) {
            addRing(solution, polygon.getExteriorRing(), true);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                addRing(solution, polygon.getInteriorRingN(i), false);
            }
        }
        return true;
    }

    @Override
    public boolean execute(ClipType clipType, PolyTree polytree, PolyFillType subjFillType,
            PolyFillType clipFillType) {
        List<Polygon> polygons = polygons(compute(clipType, subjFillType, clipFillType));
        polytree.clear();
        List<PolyNode> outers = new ArrayList<PolyNode>();
        List<List<PolyNode>> holes = new ArrayList<List<PolyNode>>();
        for (Polygon polygon : polygons) {
            Paths rings = new Paths();
            PolyNode outer = new PolyNode();
            addRing(rings, polygon.getExteriorRing(), true);
            List<PolyNode> polygonHoles = new ArrayList<PolyNode>();
            if (!rings.isEmpty()) {
                outer.getContour().addAll(rings.get(0));
                for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                    rings.clear();
                    addRing(rings, polygon.getInteriorRingN(i), false);
                    if (!rings.isEmpty()) {
                        PolyNode hole = new PolyNode();
                        hole.getContour().addAll(rings.get(0));
                        polygonHoles.add(hole);
                        outer.addChild(hole);
                    }
                }
            }
            outers.add(outer);
            holes.add(polygonHoles);
        }
        // An island standing in a hole of another polygon hangs under the smallest such hole.
        for (int i = 0; i < polygons.size(); i++) {
            PolyNode outer = outers.get(i);
            if (outer.getContour().isEmpty()) {
                continue;
            }
            Geometry inside = polygons.get(i).getInteriorPoint();
            PolyNode parent = polytree;
            double parentArea = Double.MAX_VALUE;
            for (int j = 0; j < polygons.size(); j++) {
                if (j == i) {
                    continue;
                }
                for (int h = 0; h < polygons.get(j).getNumInteriorRing(); h++) {
                    LinearRing ring = polygons.get(j).getInteriorRingN(h);
                    Polygon holeArea = FACTORY.createPolygon(ring);
                    if (h < holes.get(j).size() && holeArea.getArea() < parentArea && holeArea.contains(inside)) {
                        parent = holes.get(j).get(h);
                        parentArea = holeArea.getArea();
                    }
                }
            }
            parent.addChild(outer);
        }
        for (int i = 0; i < outers.size(); i++) {
            if (!outers.get(i).getContour().isEmpty()) {
                polytree.getAllPolys().add(outers.get(i));
                polytree.getAllPolys().addAll(holes.get(i));
            }
        }
        return true;
    }

    /**
     * The region the operation gives, as one polygonal geometry with integer coordinates.
     */
    Geometry compute(ClipType clipType, PolyFillType subjFillType, PolyFillType clipFillType) {
        List<SegmentString> strings = new ArrayList<SegmentString>();
        for (Path ring : subjects) {
            strings.add(new NodedSegmentString(closedCoordinates(ring), Boolean.TRUE));
        }
        for (Path ring : clips) {
            strings.add(new NodedSegmentString(closedCoordinates(ring), Boolean.FALSE));
        }
        if (strings.isEmpty()) {
            return FACTORY.createPolygon();
        }
        SnapRoundingNoder noder = new SnapRoundingNoder(FACTORY.getPrecisionModel());
        noder.computeNodes(strings);
        @SuppressWarnings("unchecked")
        Collection<SegmentString> noded = noder.getNodedSubstrings();

        // Directed segments keep the rings' winding; the undirected set, without repeats, makes the faces.
        List<double[]> subjectSegments = new ArrayList<double[]>();
        List<double[]> clipSegments = new ArrayList<double[]>();
        Set<String> seen = new HashSet<String>();
        Polygonizer polygonizer = new Polygonizer();
        for (SegmentString string : noded) {
            Coordinate[] pts = string.getCoordinates();
            for (int i = 0; i + 1 < pts.length; i++) {
                Coordinate a = pts[i];
                Coordinate b = pts[i + 1];
                if (a.equals2D(b)) {
                    continue;
                }
                (Boolean.TRUE.equals(string.getData()) ? subjectSegments : clipSegments)
                        .add(new double[]{a.x, a.y, b.x, b.y});
                boolean forward = a.x < b.x || (a.x == b.x && a.y < b.y);
                Coordinate lo = forward ? a : b;
                Coordinate hi = forward ? b : a;
                if (seen.add(lo.x + "," + lo.y + "," + hi.x + "," + hi.y)) {
                    polygonizer.add((Geometry) FACTORY.createLineString(new Coordinate[]{lo.copy(), hi.copy()}));
                }
            }
        }

        List<Geometry> kept = new ArrayList<Geometry>();
        @SuppressWarnings("unchecked")
        Collection<Polygon> faces = polygonizer.getPolygons();
        for (Polygon face : faces) {
            if (face.isEmpty() || face.getArea() == 0) {
                continue;
            }
            Coordinate inside = face.getInteriorPoint().getCoordinate();
            boolean inSubject = filled(subjFillType, winding(subjectSegments, inside));
            boolean inClip = filled(clipFillType, winding(clipSegments, inside));
            boolean keep;
            switch (clipType) {
            case INTERSECTION:
                keep = inSubject && inClip;
                break;
            case UNION:
                keep = inSubject || inClip;
                break;
            default:
                keep = inSubject && !inClip;
                break;
            }
            if (keep) {
                kept.add(face);
            }
        }
        if (kept.isEmpty()) {
            return FACTORY.createPolygon();
        }
        return UnaryUnionNG.union(FACTORY.buildGeometry(kept), FACTORY.getPrecisionModel());
    }

    static List<Polygon> polygons(Geometry geometry) {
        // The noder's order varies from run to run; the normal form gives the same rings, starting points and order each time.
        geometry = geometry.norm();
        List<Polygon> result = new ArrayList<Polygon>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Polygon && !part.isEmpty()) {
                result.add((Polygon) part);
            }
        }
        return result;
    }

    /**
     * Appends the ring as a path, outer rings counter-clockwise and holes clockwise, with Z values filled in.
     */
    private void addRing(List<Path> target, LineString ring, boolean outer) {
        Path path = toPath(ring, outer, preserveCollinear);
        if (path.size() < 3) {
            return;
        }
        for (int i = 0; i < path.size(); i++) {
            fillZ(path, i);
        }
        target.add(path);
    }

    static Path toPath(LineString ring, boolean outer, boolean preserveCollinear) {
        Coordinate[] coords = ring.getCoordinates();
        Path path = new Path(coords.length);
        for (int i = 0; i + 1 < coords.length; i++) {
            Point.LongPoint p = new Point.LongPoint(Math.round(coords[i].x), Math.round(coords[i].y));
            if (path.isEmpty() || !samePosition(path.get(path.size() - 1), p)) {
                path.add(p);
            }
        }
        while (path.size() > 1 && samePosition(path.get(0), path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }
        if (!preserveCollinear) {
            boolean removed = true;
            while (removed && path.size() >= 3) {
                removed = false;
                for (int i = 0; i < path.size() && path.size() >= 3; i++) {
                    Point.LongPoint prev = path.get((i + path.size() - 1) % path.size());
                    Point.LongPoint next = path.get((i + 1) % path.size());
                    if (cross(prev, path.get(i), next) == 0) {
                        path.remove(i);
                        removed = true;
                        i--;
                    }
                }
            }
        }
        if (path.orientation() != outer) {
            path.reverse();
        }
        return path;
    }

    /**
     * A result point at an input point takes that point's Z; where several input points share the position, the one
     * whose edges run along the result's edges there. Other points are new crossings and get Z from the callback.
     */
    private void fillZ(Path path, int index) {
        int n = path.size();
        Point.LongPoint pt = path.get(index);
        Point.LongPoint prevOut = path.get((index + n - 1) % n);
        Point.LongPoint nextOut = path.get((index + 1) % n);
        Point.LongPoint best = null;
        int bestScore = -1;
        for (List<Path> rings : inputs()) {
            for (Path ring : rings) {
                int m = ring.size();
                for (int i = 0; i < m; i++) {
                    Point.LongPoint v = ring.get(i);
                    if (!samePosition(v, pt)) {
                        continue;
                    }
                    Point.LongPoint before = ring.get((i + m - 1) % m);
                    Point.LongPoint after = ring.get((i + 1) % m);
                    int score = 0;
                    if (runsAlong(v, before, prevOut) || runsAlong(v, after, prevOut)) {
                        score++;
                    }
                    if (runsAlong(v, before, nextOut) || runsAlong(v, after, nextOut)) {
                        score++;
                    }
                    if (score > bestScore) {
                        best = v;
                        bestScore = score;
                    }
                }
            }
        }
        if (best != null) {
            pt.setZ(best.getZ());
            return;
        }
        if (zFillFunction == null) {
            return;
        }
        // The two input edges nearest to the new point are the ones that cross there.
        Point.LongPoint[] first = null;
        Point.LongPoint[] second = null;
        double firstDist = Double.MAX_VALUE;
        double secondDist = Double.MAX_VALUE;
        for (List<Path> rings : inputs()) {
            for (Path ring : rings) {
                int m = ring.size();
                for (int i = 0; i < m; i++) {
                    Point.LongPoint a = ring.get(i);
                    Point.LongPoint b = ring.get((i + 1) % m);
                    double d = segmentDistance(a, b, pt);
                    if (d > 1.0) {
                        continue;
                    }
                    if (d < firstDist) {
                        second = first;
                        secondDist = firstDist;
                        first = new Point.LongPoint[]{a, b};
                        firstDist = d;
                    } else if (d < secondDist) {
                        second = new Point.LongPoint[]{a, b};
                        secondDist = d;
                    }
                }
            }
        }
        if (first == null) {
            return;
        }
        if (second == null) {
            second = first;
        }
        zFillFunction.zFill(first[0], first[1], second[0], second[1], pt);
    }

    @SuppressWarnings("unchecked")
    private List<Path>[] inputs() {
        return new List[]{subjects, clips};
    }

    /**
     * True when the direction from v to target follows the input edge from v to w.
     */
    private static boolean runsAlong(Point.LongPoint v, Point.LongPoint w, Point.LongPoint target) {
        double ex = w.getX() - v.getX();
        double ey = w.getY() - v.getY();
        double tx = target.getX() - v.getX();
        double ty = target.getY() - v.getY();
        double len = Math.hypot(ex, ey);
        return len > 0 && ex * tx + ey * ty > 0 && Math.abs(ex * ty - ey * tx) / len <= 1.0;
    }

    private static double segmentDistance(Point.LongPoint a, Point.LongPoint b, Point.LongPoint p) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double px = p.getX() - a.getX();
        double py = p.getY() - a.getY();
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / len2));
        return Math.hypot(px - t * dx, py - t * dy);
    }

    private static int winding(List<double[]> segments, Coordinate p) {
        int wn = 0;
        for (double[] s : segments) {
            double isLeft = (s[2] - s[0]) * (p.y - s[1]) - (p.x - s[0]) * (s[3] - s[1]);
            if (s[1] <= p.y) {
                if (s[3] > p.y && isLeft > 0) {
                    wn++;
                }
            } else if (s[3] <= p.y && isLeft < 0) {
                wn--;
            }
        }
        return wn;
    }

    private static boolean filled(PolyFillType fillType, int winding) {
        return fillType == PolyFillType.POSITIVE ? winding > 0 : winding != 0;
    }

    static Coordinate[] closedCoordinates(Path ring) {
        Coordinate[] coords = new Coordinate[ring.size() + 1];
        for (int i = 0; i < ring.size(); i++) {
            coords[i] = new Coordinate(ring.get(i).getX(), ring.get(i).getY());
        }
        coords[ring.size()] = coords[0].copy();
        return coords;
    }

    private static boolean samePosition(Point.LongPoint a, Point.LongPoint b) {
        return a.getX() == b.getX() && a.getY() == b.getY();
    }

    private static long cross(Point.LongPoint a, Point.LongPoint b, Point.LongPoint c) {
        return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
    }

    private static boolean allOnOneLine(Path ring) {
        Point.LongPoint a = ring.get(0);
        Point.LongPoint b = ring.get(1);
        for (int i = 2; i < ring.size(); i++) {
            if (cross(a, b, ring.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }
}
