package de.lighti.clipper;

import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.precision.GeometryPrecisionReducer;

/**
 * Stand-in for the outside polygon-clipping library's ClipperOffset (de.lighti.clipper, not served here), written
 * from this project's callers: grows (or, with a negative distance, shrinks) closed polygons with mitred corners.
 * The added polygons are first merged into one region (outer rings counter-clockwise, holes clockwise); JTS buffers
 * it, and a corner whose mitre would reach further than miterLimit times the distance is cut off.
 */
public class ClipperOffset {
    private final double miterLimit;
    private final Paths polygons = new Paths();

    /**
     * Only mitre joins are offered here, so the arc tolerance (which shapes round joins) has nothing to shape.
     */
    public ClipperOffset(double miterLimit, double arcTolerance) {
        this.miterLimit = miterLimit;
    }

    public void addPath(Path path, Clipper.JoinType joinType, Clipper.EndType endType) {
        polygons.add(path);
    }

    public void addPaths(Paths paths, Clipper.JoinType joinType, Clipper.EndType endType) {
        polygons.addAll(paths);
    }

    public void execute(Paths solution, double delta) {
        solution.clear();
        // The largest ring tells which way the outer rings run; all are turned so that outer rings count positive.
        Path largest = null;
        for (Path path : polygons) {
            if (largest == null || Math.abs(path.area()) > Math.abs(largest.area())) {
                largest = path;
            }
        }
        if (largest == null) {
            return;
        }
        boolean flip = !largest.orientation();
        DefaultClipper clipper = new DefaultClipper();
        for (Path path : polygons) {
            Path ring = path;
            if (flip) {
                ring = new Path(path.size());
                ring.addAll(path);
                ring.reverse();
            }
            clipper.addPath(ring, Clipper.PolyType.SUBJECT, true);
        }
        Geometry region = clipper.compute(Clipper.ClipType.UNION, Clipper.PolyFillType.POSITIVE,
                Clipper.PolyFillType.POSITIVE);
        BufferParameters parameters = new BufferParameters();
        parameters.setJoinStyle(BufferParameters.JOIN_MITRE);
        parameters.setMitreLimit(miterLimit);
        Geometry grown = BufferOp.bufferOp(region, delta, parameters);
        grown = GeometryPrecisionReducer.reduce(grown, DefaultClipper.FACTORY.getPrecisionModel());
        List<Polygon> parts = DefaultClipper.polygons(grown);
        for (Polygon part : parts) {
            addRing(solution, DefaultClipper.toPath(part.getExteriorRing(), true, false));
            for (int i = 0; i < part.getNumInteriorRing(); i++) {
                addRing(solution, DefaultClipper.toPath(part.getInteriorRingN(i), false, false));
            }
        }
    }

    private static void addRing(Paths solution, Path ring) {
        if (ring.size() >= 3) {
            solution.add(ring);
        }
    }
}
