/*
 * Gathers the geometry that wall snapping works against on one level: segments, segments attached
 * to them, and snap endpoints. The constructor builds the level's combined room outline once and
 * caches it on the level. It then runs three passes with a growing dimension, passing room plans,
 * doors, walls and that outline through OutlineBuilder, and finally adds the end handles of Line
 * and CurveShape items. getSnaps lists, per segment and cached, the collected segments of another
 * kind that cross it, ordered by how far along it they cross. crossesWall separately tests a
 * segment against the level's Line items.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.attach.OutlineBuilder;
import com.ml.planik.attach.OutlineBuilder.Segment;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.furniture.Shape;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Collects wall segments and endpoints to snap to.
 */
public final class WallSnapper {

	/**
	 * Segment candidate that will be snapped to.
	 */
	public static class SnapCandidate implements Comparable {
		/**
		 * Normalized distance from point 1 of source
		 */
		public final double distance;
		/**
		 * Segment that is crossed.
		 */
		public final Segment point;
		
		public SnapCandidate(double distance, Segment point) {
			this.distance = distance;
			this.point = point;
		}

		public int compareDistance(SnapCandidate o2) {
			if (distance == o2.distance)
				return 0;
			return distance < o2.distance ? -1 : 1;
		}
		
		/**
		 * Find the snap point projected on an existing subsegment.
		 */
		public void projectOnto(Segment p1, int index, double[] result) {
			// Picks the attached segment at index, clamped to the last one: index 5 with 3 entries
			// uses entry 2. others must be non-null and non-empty even for doors, since this runs
			// before the door check.
			Segment s = point.others.get(Math.min(index, point.others.size() - 1));
			if (point.kind == Segment.SegmentKind.DOOR) {
				s = point;
			}
			GeometryUtils.segmentIntersection(result, p1.getX1(), p1.getY1(), p1.getX2(), p1.getY2(), s.getX1(), s.getY1(),
					s.getX2(), s.getY2(), false, 0);
			
		}

		@Override
		public int compareTo(Object o2) {
			return compareDistance((SnapCandidate) o2);
		}
	}

	/**
	 * Static scratch values overwritten by every call, so all instances and threads share them.
	 */
	private static final double[] scratchPoint = new double[2];
	private static final Position hitResult = new Position(0, 0);


	public final List<Segment> allPoints = new ArrayList<>();
	public final List<Segment> attachedPoints = new ArrayList<>();
	public final List<OutlineBuilder.Vertex> endpoints = new ArrayList<>();
	/**
	 * Results stay cached for this instance's lifetime; nothing here clears them.
	 */
	private Map<Segment, TreeSet<SnapCandidate>> snapCache = new HashMap<>();

	public WallSnapper(Model model, Level level, Object excludedShape) {
		double defaultDimension = model.defaultDimension;
		final Level.Outline outlineCache = level.getOutline();

		if (outlineCache.shape == null) {
			// Build the combined room outline if it is not cached yet
			final DefaultClipper clipper = new DefaultClipper(0);
			final List<Path> positions = new ArrayList<Path>();
			for (Room room : level.rooms) {
				// Each room outline is added as a subject polygon, and the union below merges
				// overlapping rooms into one shape.
				PolygonUtil.collectNonSimpleAll(clipper, room.buildOutline(), Clipper.PolyType.SUBJECT,
						positions);
			}
			outlineCache.shape = PolygonUtil.emptyUnion(clipper);
		}

		// Three passes, each with a larger dimension; only the first one is flagged
		for (int pass = 0; pass < 3; pass++) {
			// id restarts at zero each pass and is threaded through every OutlineBuilder call,
			// which returns the next id to use.
			int id = 0;
			for (Room room : level.rooms) {
				id = addPoints(OutlineBuilder.fromPlan(room, defaultDimension, pass == 0, id));

				for (Wall2 edge : room.edges) {
					for (Door d : edge.getItemIndex().items()) {
						id = addPoints(OutlineBuilder.fromDoor(d.getGeometry(model, level),
								defaultDimension, pass == 0, id));
					}
				}
				for (Wall wall : room.walls) {
					id = addPoints(OutlineBuilder.fromRoom(wall, defaultDimension, pass == 0, id));
				}
			}
			for (Path pp : outlineCache.shape) {
				id = addPoints(OutlineBuilder.fromPath(pp, defaultDimension, pass == 0, id));
			}
			// The dimension grows by the model default each pass: with 10, the passes use 10, 20
			// and 30.
			defaultDimension += model.defaultDimension;
		}

		// Add line and curve endpoints for snapping
		for (Shape s : level.items.getItems()) {
			if (s == excludedShape)
				continue;
			if (s instanceof Line || s instanceof CurveShape) {
				// Line and CurveShape are both cast to ResizableFurniture; the first and last
				// handles become endpoints.
				ResizableFurniture f = (ResizableFurniture) s;
				final double[] h0 = f.getHandlePosition(0);
				endpoints.add(new OutlineBuilder.Vertex(h0[0], h0[1]));
				final double[] h1 = f.getHandlePosition(f.getHandleCount() - 1);
				endpoints.add(new OutlineBuilder.Vertex(h1[0], h1[1]));
			}
		}
	}

	private int addPoints(OutlineBuilder.Outline outline) {
		if (outline.edges != null) {
			allPoints.addAll(outline.edges);
		}
		for (Segment w : outline.walls) {
			// Find the collected segment with the same index
			int i = w.index;
			// Searches backwards from w.index for a collected segment with the same index, falling
			// back to position 0. With index 7 and five collected segments, the search starts at
			// 4.
			while (i > 0 && (i >= allPoints.size() || w.index != allPoints.get(i).index)) {
				i--;
			}
			// allPoints must already hold at least one segment, or this get fails.
			Segment alt = allPoints.get(i);

			if (alt.others == null) {
				alt.others = new ArrayList<>(3);
			}
			alt.others.add(w);
			attachedPoints.add(w);
		}
		endpoints.addAll(outline.vertices);
		return outline.nextId;
	}

	public static boolean crossesWall(double x1, double y1, double x2, double y2, Level level,
			double sqSame, List<Line> ignore) {
		// Only Line items not in ignore are tested, and ignore must not be null. The method
		// returns true at the first hit.
		for (Shape shape : level.items.getItems()) {
			if (!(shape instanceof Line))
				continue;
			Line item = (Line) shape;
			if (ignore.contains(item))
				continue;
			// Start point
			final double[] start = item.getHandlePosition(0);
			double h0x = start[0];
			double h0y = start[1];
			if (GeometryUtils.hitsLine(h0x, h0y, x1, y1, x2, y2, true, hitResult)) {
				// A hit counts only inside the middle of the segment (scale between 0.01 and 0.99)
				// and with hitResult.angle below sqSame.
				if (hitResult.scale > 0.01 && hitResult.scale < 0.99
						&& hitResult.angle < sqSame) {
					return true;
				}
			}
			final double[] stop = item.getHandlePosition(1);
			if (GeometryUtils.hitsLine(stop[0], stop[1], x1, y1, x2, y2, true, hitResult)) {
				if (hitResult.scale > 0.01 && hitResult.scale < 0.99
						&& hitResult.angle < sqSame) {
					return true;
				}
			}
			if (GeometryUtils.hitsLine(x1, y1, h0x, h0y, stop[0], stop[1], true, hitResult)) {
				if (hitResult.scale > 0.01 && hitResult.scale < 0.99
						&& hitResult.angle < sqSame) {
					return true;
				}
			}
			if (GeometryUtils.hitsLine(x2, y2, h0x, h0y, stop[0], stop[1], true,
					hitResult)) {
				if (hitResult.scale > 0.01 && hitResult.scale < 0.99
						&& hitResult.angle < sqSame) {
					return true;
				}
			}
			// Close enough on either end?
			if (GeometryUtils.squaredDistance(x1, y1, h0x, h0y) < sqSame
					&& GeometryUtils.squaredDistance(x2, y2, stop[0], stop[1]) < sqSame) {
				return true;
			}
			if (GeometryUtils.squaredDistance(x2, y2, h0x, h0y) < sqSame
					&& GeometryUtils.squaredDistance(x1, y1, stop[0], stop[1]) < sqSame) {
				return true;
			}
			if (GeometryUtils.segmentIntersection(scratchPoint, h0x, h0y, stop[0], stop[1], x1, y1,
					x2, y2, true, 1e-2)) {
				return true;
			}
		}
		return false;
	}

	private TreeSet<SnapCandidate> computeSnaps(Segment s1) {
		final TreeSet<SnapCandidate> result = new TreeSet<>();
		// A zero-length s1 makes lenA zero, so its distances become Infinity or NaN.
		double lenA = GeometryUtils.length(s1.getDeltaX(), s1.getDeltaY());
		for (Segment s : allPoints) {
			// Only segments of a different kind are considered. For s1 from (0, 0) to (10, 0)
			// crossed at (4, 0), the candidate distance is 0.4.
			if (s.kind != s1.kind && GeometryUtils.segmentIntersection(scratchPoint, s.getX1(),
					s.getY1(), s.getX2(), s.getY2(), s1.getX1(), s1.getY1(), s1.getX2(),
					s1.getY2(), true, -1e-2)) {
				result.add(new SnapCandidate(GeometryUtils.distance(scratchPoint[0], scratchPoint[1],
						s1.getX1(), s1.getY1()) / lenA, s));
			}
		}
		return result;
	}

	public TreeSet<SnapCandidate> getSnaps(Segment s) {
		// Computed on first request for a segment and reused afterwards.
		TreeSet<SnapCandidate> snaps = snapCache.get(s);
		if (snaps == null) {
			snaps = computeSnaps(s);
			snapCache.put(s, snaps);
		}
		return snaps;
	}
}
