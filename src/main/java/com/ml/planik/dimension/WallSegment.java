/*
 * Represents one endpoint of a dimension: (x0, y0) for the first end, otherwise (x1, y1). It acts
 * as a snap corner, snap target, pointer tool and point source. EdgeIntersections records the
 * signed perpendicular distance of each of the room's four xs/ys points from the current line.
 * setEndpoint then moves the endpoint and rebuilds those four points from the stored distances.
 * The distances live in one static array, so the most recently built EdgeIntersections decides the
 * outcome; setEndpoint never reads its hint argument. The offsets must therefore be captured
 * before the endpoint moves, as SegmentMover.attach does.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.attach.Snapper;
import com.ml.planik.a.fold.Folder;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PointSource;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One end point of a dimension line
 *
 */
public class WallSegment implements Snapper.Corner, SnapTarget, Tool.TypedTool<WallSegment.EdgeIntersections>, PointSource {

	public final boolean isFirstEnd;
	public final Dimension room;

	public static class EdgeIntersections {

		/**
		 * Shared by all instances and read by setEndpoint; its four slots match the four xs/ys
		 * points.
		 */
		private static final double[] offsets = new double[4];

		public EdgeIntersections(WallSegment that) {
			for (int i = 0; i < offsets.length; ++i) {
				// Signed distance from the line (x0, y0)→(x1, y1); isRightOf picks the sign.
				// Example: line (0,0)–(10,0) and point (5,3) give magnitude 3.
				double distance = GeometryUtils.distanceToLineLength(//
						that.room.xs[i], that.room.ys[i], //
						that.room.x0, that.room.y0, //
						that.room.x1, that.room.y1);
				double direction = GeometryUtils.isRightOf(//
						that.room.x0, that.room.y0, //
						that.room.x1, that.room.y1, //
						that.room.xs[i], that.room.ys[i])
								? 1 : -1;

				offsets[i] = direction * distance;
			}
		}

		/**
		 * Same measure after passing every x coordinate through Folder.reflect with the folder
		 * value; y coordinates are left as they are.
		 */
		public EdgeIntersections(WallSegment that, double folder) {
			double tx0 = Folder.reflect(folder, that.room.x0);
			double tx1 = Folder.reflect(folder, that.room.x1);

			for (int i = 0; i < offsets.length; ++i) {
				double txi = Folder.reflect(folder, that.room.xs[i]);
				double distance = GeometryUtils.distanceToLineLength(//
						txi, that.room.ys[i], //
						tx0, that.room.y0, //
						tx1, that.room.y1);
				double direction = GeometryUtils.isRightOf(//
						tx0, that.room.y0, //
						tx1, that.room.y1, //
						txi, that.room.ys[i])
								? 1 : -1;

				offsets[i] = direction * distance;
			}
		}
	}

	WallSegment(boolean isFirstEnd, Dimension room) {
		this.isFirstEnd = isFirstEnd;
		this.room = room;
	}

	/**
	 * Returns a squared length, to be compared with squared thresholds.
	 */
	public double distanceTo(Position position) {
		return isFirstEnd ? //
				GeometryUtils.squaredLength(position.x - room.x0, position.y - room.y0)
				: GeometryUtils.squaredLength(position.x - room.x1, position.y - room.y1);
	}

	@Override
	public Connector connect(SnapTarget target, boolean targetFixed, Dimension dimension, WallPiece wall, SnapMode mode) {
		// Ignores target, targetFixed, wall and mode and always builds the DEFAULT connector for
		// this end.
		return SnapMode.DEFAULT.createConnector(this, dimension);
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		// NOP

	}
	@Override
	public ColorPalette getHandle(int i) {
		return ColorPalette.NONE;
	}

	@Override
	public List<Overlay> listHandles(Model model, Level level, double dpm) {
		final List<Overlay> result = new ArrayList<>();
		if (isFirstEnd) {
			result.add(new MarkerOverlay(room.x0, room.y0));
		}
		else {
			result.add(new MarkerOverlay(room.x1, room.y1));
		}
		return result;
	}

	@Override
	public void dragTo(double x, double y) {
		// Movement goes through onPointer or setEndpoint only; direct dragging throws.
		throw new IllegalStateException();
	}

	@Override
	public void put(int dx, int dy) {
		// NOP
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, org.apache.commons.collections.primitives.ArrayDoubleList renderer) {
		if (isFirstEnd) {
			renderer.add(room.x0);
			renderer.add(room.y0);
		}
		else {
			renderer.add(room.x1);
			renderer.add(room.y1);
		}
	}

	@Override
	public void onPointer(EdgeIntersections hint, double x, double y) {
		setEndpoint(hint, x, y, true);
	}

	public void setEndpoint(EdgeIntersections hint, double x, double y, boolean mark) {
		if (isFirstEnd) {
			room.x0 = x;
			room.y0 = y;
		}
		else {
			room.x1 = x;
			room.y1 = y;
		}

		double dx = room.x1 - room.x0;
		double dy = room.y1 - room.y0;
		// If the two ends coincide, returns before rebuilding the points and without marking the
		// room dirty, even when mark is true.
		double S = GeometryUtils.length(dx, dy);
		if (GeometryUtils.isNearZero(S)) {
			return;
		}
		dx /= S;
		dy /= S;

		// Each point is placed along the normal (-dy, dx) through (x0, y0), so all four land on
		// that normal and their position along the line is not kept. Example: ends (0,0) and
		// (10,0) with offset 3 give (0,3).
		for (int i = 0; i < EdgeIntersections.offsets.length; ++i) {
			room.xs[i] = room.x0 - dy * EdgeIntersections.offsets[i];
			room.ys[i] = room.y0 + dx * EdgeIntersections.offsets[i];
		}

		if (mark) {
			room.markDirty();
		}
	}

	@Override
	public void collectTargets(Collection<SnapTarget> target, Collection<SnapTarget> seen, double deltaX, double deltaY) {
		// NOP
	}

	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}

	public WallSegment getOpposite() {
		// The first end answers sideB and the other end answers sideA.
		return isFirstEnd ? room.sideB : room.sideA;
	}

	@Override
	public Snapper.Segment[] getSegments() {
		// Two snap segments anchored at the current endpoint, one built with (1, 0) and the other
		// with (0, 1).
		return new Snapper.Segment[] { //
				Snapper.createSegment(getX(), getY(), 1, 0, false, 0), //
				Snapper.createSegment(getX(), getY(), 0, 1, false, 0),  //
		};
	}
	@Override
	public double getX() {
		return isFirstEnd ? room.x0 : room.x1;
	}
	@Override
	public double getY() {
		return isFirstEnd ? room.y0 : room.y1;
	}
	@Override
	public int get(int i) {
		return 0;
	}
	@Override
	public OpeningView[] getPanels() {
		return null;
	}
	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean isCancellable() {
		// Unlike the other tools in this package, an endpoint edit can be cancelled.
		return true;
	}
	@Override
	public int getKind() {
		return 2;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}
}
