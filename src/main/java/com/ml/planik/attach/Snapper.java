/*
 * Finds the snap point for a dragged position. snap resets a shared SnapState from the previous
 * hit. It then offers vertices, then segments, then crossings of the hit segment with other
 * segments, each to its own visitor. Subclasses override onVertex, onSegment and accept to supply
 * and filter the geometry. A visitor keeps a candidate only if it passes the layer filter, is
 * visible, fits the paint shape and beats the best distance so far, and it records the far ends of
 * the segments involved. A found hit is copied into the caller's HitResult.
 */
package com.ml.planik.attach;

import com.ml.planik.GeometryUtils;
import com.ml.planik.a.shape.Shape;
import com.ml.planik.model.Model;
import com.ml.planik.model.PointSource;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ViewSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Snapper {
	public final SnapState state = new SnapState();

	private final VertexVisitor vertexHandler = new VertexSnap(this);
	private final SegmentVisitor segmentHandler = new LineSnap(this);
	private final SegmentVisitor endpointHandler = new EndpointSnap(this);
	private static final Position origin = new Position(0, 0);
	/**
	 * Static scratch shared by every Snapper. EndpointSnap writes the crossing here and reads it
	 * right away.
	 */
	private static final double[] scratch = new double[2];

	public static final class HitResult {
		/**
		 * Sorts higher kind first, then smaller bestDistance. For example, a kind 2 hit at 9 comes
		 * before a kind 1 hit at 0.5.
		 */
		public static final Comparator<HitResult> ORDER = new Comparator<HitResult>() {

			public int compareHits(HitResult hr1, HitResult hr2) {
				if (hr1.kind > hr2.kind) {
					return -1;
				}
				else if (hr1.kind < hr2.kind) {
					return 1;
				}
				return hr1.bestDistance < hr2.bestDistance ? -1 : (hr1.bestDistance > hr2.bestDistance ? 1 : 0);
			}

			@Override
			public int compare(HitResult t1, HitResult t2) {
				return compareHits(t1, t2);
			}

		};

		public int kind;
		public double distance;
		public double x;
		public Segment segment;
		public double bestDistance;
		public int index;
		public final List<PointSource> points = new ArrayList<PointSource>(2);
		public Object hitObject;

		public void clear() {
			points.clear();
		}

		/**
		 * Adds the end of seg that is farther from (x, y). With ends (0, 0) and (10, 0) and point
		 * (1, 0), it adds (10, 0).
		 */
		public void addNearestEnd(double x, double y, Segment seg) {
			if (GeometryUtils.squaredLength(seg.getX1() - x, seg.getY1() - y) < GeometryUtils
					.squaredLength(seg.getX2() - x, seg.getY2() - y)) {
				points.add(new Point(seg.getX2(), seg.getY2()));
			}
			else {
				points.add(new Point(seg.getX1(), seg.getY1()));
			}
		}

		void copyFrom(SnapState state) {
			kind = state.hitType;
			// distance and x receive hitX and hitY, which reset later reads back as the next start
			// point.
			distance = state.hitX;
			x = state.hitY;
			segment = state.hitSegment;
			// bestDistance puts hit kinds on one scale. Line hits store the intersect distance
			// doubled, vertex and crossing hits store half the squared distance, and kind 0 ranks
			// last.
			switch (state.hitType) {
				case 0:
					bestDistance = Double.MAX_VALUE;
					break;
				case 1:
					bestDistance = state.nearestDistance * 2;
					break;
				case 2:
					bestDistance = state.fallbackDistance;
					break;
			}
			points.clear();
			points.addAll(state.points);
			hitObject = state.hitObject;
		}

	}

	/**
	 * Returns x snapped to current zoom.
	 */
	public static double snapX(double x) {
		double zoom = ViewSettings.getZoom();
		// Rounds to the nearest multiple of the zoom. With zoom 0.5 and x 1.3, round(2.6) is 3,
		// which gives 1.5.
		double dx = Math.round(x / zoom);
		return dx * zoom;
	}

	/**
	 * Returns y snapped to current zoom.
	 */
	public static double snapY(double y) {
		double zoom = ViewSettings.getZoom();
		double dy = Math.round(y / zoom);
		return dy * zoom;
	}

	/**
	 * Returns if two segments point in same direction.
	 */
	private static boolean sameDirection(Segment s1, Segment s2) {
		return GeometryUtils.isParallel(s1.getX2() - s1.getX1(), s1.getY2() - s1.getY1(), s2.getX2() - s2.getX1(),
				s2.getY2() - s2.getY1());
	}

	private static boolean isVisible(Segment segment, BoundingBox bb) {
		// Fixed segments, such as the ruler lines, count as visible whatever the view.
		return segment.isFixed() || bb.intersectsRect(segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2());
	}

	private static boolean isVertexVisible(Corner vertex, BoundingBox bb) {
		return bb.containsXY(vertex.getX(), vertex.getY());
	}

	/**
	 * Stores snapping state.
	 */
	public static class SnapState {
		/**
		 * Start point of the search, copied by reset from the HitResult's distance and x.
		 */
		double startX;
		double startY;
		public BoundingBox view;
		PositionFinder.IndexFilter layerFilter;
		Shape paint;
		int layer;
		double hitX;
		double hitY;
		/**
		 * Best line-hit distance so far. It starts at Model.snapDistance, so only closer hits
		 * count.
		 */
		double nearestDistance;
		/**
		 * Best half squared distance for vertex or crossing hits, and it also starts at
		 * Model.snapDistance.
		 */
		double fallbackDistance;
		/**
		 * 0 means no hit, 1 a line hit, and 2 a vertex or crossing hit.
		 */
		int hitType;
		Segment hitSegment;
		private Object hitObject;
		private List<Point> points = new ArrayList<>(2);

		public void setLayer(int layer) {
			this.layer = layer;
		}

		void addPoint(Segment segment) {
			// Measures against hitX and hitY, so callers set those first, and it keeps the segment
			// end farther from the hit.
			if (GeometryUtils.squaredLength(segment.getX1() - hitX, segment.getY1() - hitY) < GeometryUtils
					.squaredLength(segment.getX2() - hitX, segment.getY2() - hitY)) {
				points.add(new Point(segment.getX2(), segment.getY2()));
			}
			else {
				points.add(new Point(segment.getX1(), segment.getY1()));
			}
		}

		void addPoints(Segment[] segments) {
			points.clear();
			for (Segment s : segments) {
				addPoint(s);
			}
		}

		void reset(
				HitResult current,
				BoundingBox view,
				PositionFinder.IndexFilter layerFilter,
				Shape shape) {
			// Read before current is cleared below. The kind, bestDistance and points of current
			// are reset, but its coordinates stay.
			startX = current.distance;
			startY = current.x;
			this.view = view;
			this.layerFilter = layerFilter;
			this.paint = shape;
			nearestDistance = Model.snapDistance;
			fallbackDistance = Model.snapDistance;
			hitType = 0;
			hitSegment = null;
			points.clear();
			current.kind = 0;
			current.bestDistance = Model.snapDistance;
			current.points.clear();
			hitObject = null;
		}

		void setPoint(Segment segment) {
			points.clear();
			addPoint(segment);
		}

	}

	/**
	 * Snaps to vertices.
	 */
	private static class VertexSnap implements VertexVisitor {
		private final Snapper helper;

		private VertexSnap(Snapper helper) {
			this.helper = helper;
		}

		@Override
		public void visit(Corner v) {
			if (!helper.state.layerFilter.accepts(v.getKind())) {
				return;
			}
			if (!isVertexVisible(v, helper.state.view)) {
				return;
			}
			final double squareDistance = GeometryUtils
					.squaredDistance(helper.state.startX, helper.state.startY, v.getX(), v.getY()) / 2;
			// Half the squared distance is compared with fallbackDistance. With snapDistance 8, a
			// vertex 3 away (9 / 2 = 4.5) qualifies, but one 4 away (16 / 2 = 8) does not.
			if (squareDistance < helper.state.fallbackDistance && 2 >= helper.state.hitType
					&& helper.state.paint.contains(v.getX(), v.getY())) {
				helper.state.hitType = 2;
				helper.state.fallbackDistance = squareDistance;
				helper.state.hitX = v.getX();
				helper.state.hitY = v.getY();
				// hitX and hitY are set first, so addPoints keeps the end of each joined segment
				// that lies away from the vertex.
				helper.state.addPoints(v.getSegments());
				helper.state.hitObject = v;
			}
		}
	}

	/**
	 * Snaps to lines.
	 */
	private static class LineSnap implements SegmentVisitor {
		private final Snapper helper;

		private LineSnap(Snapper helper) {
			this.helper = helper;
		}

		@Override
		public void visit(Segment s) {
			if (!helper.state.layerFilter.accepts(s.getType2())) {
				return;
			}
			// The enable flags depend on state.layer, which onSegment implementations may set per
			// group of segments.
			if (!(isVisible(s, helper.state.view) && GeometryUtils.hitsSegmentMode(helper.state.startX, helper.state.startY,
					s.getX1(), s.getY1(), s.getX2(), s.getY2(), s.isStartEnabled(helper.state.layer),
					s.isEndEnabled(helper.state.layer), origin))) {
				return;
			}
			Position np = helper.state.paint.intersect(origin, helper.state.startX, helper.state.startY, s.getX1(), s.getY1(), s.getX2(),
					s.getY2());
			// np.angle serves as the distance, and accept runs last, only for candidates already
			// closer than the current best.
			if (np == null || !(np.angle < helper.state.nearestDistance) || !helper.accept(s)) {
				return;
			}
			// A line hit never displaces a vertex hit, because snap only visits segments when no
			// vertex was found.
			helper.state.hitType = 1;
			helper.state.nearestDistance = np.angle;
			helper.state.hitX = np.x;
			helper.state.hitY = np.y;
			helper.state.hitSegment = s;
			helper.state.setPoint(s);
			helper.state.hitObject = s;
		}
	}

	/**
	 * Snaps to intersection of the hit line with other, non-parallel lines.
	 */
	private static class EndpointSnap implements SegmentVisitor {
		private final Snapper helper;

		private EndpointSnap(Snapper helper) {
			this.helper = helper;
		}

		@Override
		public void visit(Segment s) {
			if (!helper.state.layerFilter.accepts(s.getType2())) {
				return;
			}
			// The hit segment itself is skipped. hitSegment is non-null here because snap only
			// calls this visitor after a line hit, which sameDirection relies on.
			if (s == helper.state.hitSegment || !isVisible(s, helper.state.view)) {
				return;
			}
			if (sameDirection(helper.state.hitSegment, s)) {
				return;
			}
			if (!GeometryUtils.segmentIntersectionMode(scratch,
					helper.state.hitSegment.getX1(), helper.state.hitSegment.getY1(), helper.state.hitSegment.getX2(),
					helper.state.hitSegment.getY2(), s.getX1(), s.getY1(), s.getX2(), s.getY2(),
					helper.state.hitSegment.isStartEnabled(helper.state.layer), helper.state.hitSegment.isEndEnabled(helper.state.layer),
					s.isStartEnabled(helper.state.layer), s.isEndEnabled(helper.state.layer), -0.01)) {
				return;
			}
			final double squareDistance = GeometryUtils.squaredDistance(helper.state.startX, helper.state.startY, scratch[0], scratch[1]) / 2;
			// fallbackDistance still holds its reset value, since no vertex was hit, and <= lets
			// an equal distance win.
			if (!(squareDistance <= helper.state.fallbackDistance) || !helper.accept(s) || !helper.state.paint.contains(scratch[0], scratch[1])) {
				return;
			}
			helper.state.hitType = 2;
			helper.state.fallbackDistance = squareDistance;
			helper.state.hitX = scratch[0];
			helper.state.hitY = scratch[1];
			// Points become the far ends of both crossing segments, and no single object counts as
			// hit.
			helper.state.setPoint(helper.state.hitSegment);
			helper.state.addPoint(s);
			helper.state.hitObject = null;
		}
	}

	private final static class Point implements PointSource {
		final double x;
		final double y;

		private Point(double x, double y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}
	}

	/**
	 * Visitor of vertices.
	 */
	public interface VertexVisitor {
		void visit(Corner vertex);
	}

	public interface SegmentVisitor {
		void visit(Segment shot);
	}

	/**
	 * A point in plane with the segments that join at it.
	 */
	public interface Corner {
		double getX();

		double getY();

		Segment[] getSegments();

		int getKind();
	}

	/**
	 * A line segment in plane whose start and end can be enabled per layer.
	 */
	public interface Segment {
		boolean isFixed();

		boolean isStartEnabled(int currentLayer);

		boolean isEndEnabled(int currentLayer);

		double getX1();

		double getY1();

		double getX2();

		double getY2();

		int getType2();
	}

	/**
	 * Vertices are tried first. Segments run only when no vertex was hit, and crossings run only
	 * once a segment was hit.
	 */
	public void snap(HitResult current, BoundingBox view, PositionFinder.IndexFilter layerFilter, Shape shape) {
		state.reset(current, view, layerFilter, shape);
		onVertex(vertexHandler);
		if (state.hitType == 0) {
			onSegment(segmentHandler);
			Segment hr = null;
			Segment vr = null;
			// Ruler snap lines:
			if (ViewSettings.isMeasuring()) {
				// Ruler lines pass through the pointer rounded to the zoom grid: one runs from (x,
				// 0) along y, the other from (0, y) along x. Both are fixed and of type 10, so the
				// layer filter must accept type 10 for them to count.
				final double x = snapX(current.distance);
				final double y = snapY(current.x);
				hr = createSegment(x, 0, 0.0, 1, true, 10);
				vr = createSegment(0, y, 1, 0.0, true, 10);
				segmentHandler.visit(hr);
				segmentHandler.visit(vr);
			}
			if (state.hitSegment != null) {
				onSegment(endpointHandler);
				if (ViewSettings.isMeasuring()) {
					endpointHandler.visit(hr);
					endpointHandler.visit(vr);
				}
			}
		}
		// With no hit, current keeps the cleared state from reset.
		if (state.hitType == 0) {
			return;
		}
		current.copyFrom(state);
	}

	/**
	 * Builds a segment from (x, y) to (x + dx, y + dy), enabled at both ends on every layer.
	 */
	public static Segment createSegment(double x, double y, double dx, double dy, boolean fixed, int type) {
		return new Segment() {
			@Override public double getX2() { return x + dx; };
			@Override public double getY2() { return y + dy; }
			@Override
			public boolean isFixed() {
				return fixed;
			}
			@Override public boolean isStartEnabled(int layer) { return true; }
			@Override public boolean isEndEnabled(int layer) { return true; }
			@Override public double getX1() { return x; }
			@Override public double getY1() { return y; }
			@Override
			public int getType2() {
				return type;
			}
		};
	}

	/**
	 * Override to pass each candidate vertex to helper. The default offers none, so no vertex hit
	 * can occur.
	 */
	public void onVertex(VertexVisitor helper) {
		// By default - do nothing.
	}

	/**
	 * Override to pass each candidate segment to helper. snap calls it once for line hits and
	 * again for crossings after a line hit.
	 */
	public void onSegment(SegmentVisitor helper) {
		// By default - do nothing.
	}

	/**
	 * Final filter for line and crossing candidates, and the default accepts all.
	 */
	public boolean accept(Segment s) {
		return true;
	}
}
