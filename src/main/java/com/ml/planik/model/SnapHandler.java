/*
 * Moves one wall, movedHandle, and carries with it other walls that run nearly parallel to it and
 * overlap it. updateSnaps scans the rooms near the moved wall and caches each such wall with its
 * offset from the moved wall's line. The cache is then reused until setSnapping is called again.
 * onPointer moves the wall and shifts each cached wall along with it; draw places a marker beside
 * the wall and sets the center that distanceToSnap measures from; createSnapPlan wraps the moved
 * and cached walls, with their neighbours, in a SnapSolver connector.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.Connector.MoveHistory;
import com.ml.planik.attach.Connector.ConnectorListener;
import com.ml.planik.attach.Connector.CursorHelper;
import com.ml.planik.attach.GenericTool;
import com.ml.planik.attach.RoomTool;
import com.ml.planik.attach.Snapper;
import com.ml.planik.a.shape.RodLengths;
import com.ml.planik.a.shape.Shape;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.RotationCache;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tool to snap movable handle somewhere
 */
public class SnapHandler extends NullElement implements Tool.TypedTool<Void>, Overlay {
	private static final double[] scratch = new double[2];
	private static final Position scratchPoint = new Position(0, 0);
	/**
	 * Origin is the cached wall's start when the snap was found, and the offset is its distance
	 * from the moved wall's line; onPointer uses both.
	 */
	private static final class SnapPoint {
		private final Wall2 handle;
		private final double originX;
		private final double originY;
		private final double offsetX;
		private final double offsetY;

		private SnapPoint(Wall2 handle, double offsetX, double offsetY) {
			this.handle = handle;
			this.originX = handle.start.posX;
			this.originY = handle.start.posY;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	private final int modeOff = 0;
	private final int modeOn = 1;
	private final int modeLocked = 2;
	private final Map<Wall2, SnapPoint> snapped = new HashMap<>();
	private final Wall2 movedHandle;
	private int snapState = modeLocked;
	private double dirX, dirY;
	double centerX, centerY;

	SnapHandler(Wall2 handle) {
		movedHandle = handle;
	}

	/**
	 * hitsLine is run for each end of other against the moved wall; the two scale values bound
	 * other's projected range, and the angle values are tested against the squared limit.
	 */
	private static boolean isSnapCandidate(Wall2 other, Wall2 moved, double limitSquared) {
		double a, b;
		GeometryUtils.hitsLine(other.start.posX, other.start.posY, moved.start.posX, moved.start.posY, moved.end.posX, moved.end.posY,
				false, scratchPoint);
		a = scratchPoint.scale;
		double startDistance = scratchPoint.angle;
		GeometryUtils.hitsLine(other.end.posX, other.end.posY, moved.start.posX, moved.start.posY, moved.end.posX, moved.end.posY,
				false, scratchPoint);
		// At least one endpoint must be close to the line
		if (startDistance > limitSquared && scratchPoint.angle > limitSquared) {
			return false;
		}
		b = scratchPoint.scale;
		// Swap
		if (!(b < a)) {
			// After the swap b ≤ a, so [b, a] is the projected range; scales 1.5 and 0.2 give b =
			// 0.2 and a = 1.5, which overlaps the 0 to 1 span and passes.
			double tmp = b;
			b = a;
			a = tmp;
		}
		// The projections must overlap
		if (b >= 1 || a <= 0) {
			return false;
		}
		// Handles must be positioned in a proper order
		if (GeometryUtils.isRightOf(other.start.posX, other.start.posY, other.end.posX, other.end.posY, moved.start.posX, moved.start.posY)) {
			return false;
		}
		return true;
	}

	/** Cache result of the found snaps */
	private void updateSnaps() {
		// Only modeOff skips the rebuild; modeOn and modeLocked both rebuild, and the final line
		// sets modeOff so the cached result is reused.
		if (this.snapState == modeOff) {
			// no need to update
			return;
		}
		if (this.snapState == modeOn) {
			for (Wall2 h : snapped.keySet()) {
				h.handle.setSnapping(false);
			}
		}
		snapped.clear();
		if (movedHandle.isFixed()) {
			return;
		}
		double distDxDy = GeometryUtils.length(movedHandle.dx, movedHandle.dy);
		double diffDxDy;
		dirX = movedHandle.dx / distDxDy;
		dirY = movedHandle.dy / distDxDy;
		BoundingBox field = movedHandle.createViewShape((Model) null);
		for (Room r : movedHandle.getFloor().getPlan().rooms) {
			if (!r.getOutlinePoints().intersects(field, 0.1)) {
				continue;
			}
			for (Wall2 i : r.edges) {
				if (i == movedHandle) {
					continue;
				}
				if (!i.createViewShape((Model) null).intersects(field, 0.1)) {
					continue;
				}
				// Directions must be consistent
				diffDxDy = (dirX * i.dx + dirY * i.dy) / GeometryUtils.length(i.dx, i.dy);
				// The reach is the two thicknesses added, then squared to match squared distances,
				// so thicknesses 10 and 15 give 625.
				double limitSquared = GeometryUtils.square(movedHandle.getThickness() + i.getThickness());
				// Because dirX, dirY is a unit vector, diffDxDy is the cosine between the walls;
				// beyond ±0.95 they are within about 18 degrees of parallel, in either direction.
				if ((diffDxDy < -0.95 || diffDxDy > 0.95) && isSnapCandidate(i, movedHandle, limitSquared)) {
					// Find offset
					GeometryUtils.segmentIntersection(scratch, //
							i.start.posX, i.start.posY, i.start.posX - dirY, i.start.posY + dirX, //
							movedHandle.start.posX, movedHandle.start.posY, movedHandle.end.posX, movedHandle.end.posY, false, 0);
					// The perpendicular through i's start meets the moved wall's line at scratch,
					// so the offset stored is i's start minus that foot point.
					snapped.put(i, new SnapPoint(i, i.start.posX - scratch[0], i.start.posY - scratch[1]));
					if (snapState == modeOn) {
						i.handle.setSnapping(false);
					}
				}
			}
		}
		snapState = modeOff;
	}

	public double distanceToSnap(Position p) {
		updateSnaps();
		// With no cached walls, the largest double is returned so any real distance compares
		// smaller; centerX and centerY stay zero until draw has run.
		if (snapped.isEmpty()) {
			return Double.MAX_VALUE;
		}
		return GeometryUtils.squaredLength(p.x - centerX, p.y - centerY);
	}

	private final class SnapSolver extends GenericTool<SnapHandler, Void> {
		private final Set<Room> parts;
		private final Set<Wall2> handles;
		private final Shape domain;

		private SnapSolver(CursorHelper painter, Collection<ConnectorListener> involved, Set<Room> parts, Set<Wall2> handles) {
			super(SnapHandler.this, null, painter, involved);
			this.domain = new RodLengths(handles.toArray(new Wall2[handles.size()]));
			this.parts = parts;
			this.handles = handles;
		}

		private void relaxEndpoints(Wall2 a, Set<Wall2> groupSet) {
			// Only ends whose neighbouring wall is outside groupSet are split, so corners shared
			// inside the group stay put.
			if (!groupSet.contains(a.getPrevious())) {
				double factor = 0.87;
				a.start.splitAt(factor, a.dy, -a.dx, a.get(0));
			}
			if (!groupSet.contains(a.getNext())) {
				double factor = 0.87;
				a.end.splitAt(factor, a.dy, -a.dx, a.get(0));
			}
		}

		@Override
		protected Snapper createTester(Model model, Level level) {
			return RoomTool.createHitTester(model, level, movedHandle, snapped.keySet());
		}

		@Override
		public Connector attach(Model model, MoveHistory inputHistory, Preferences prefs) {
			// A transform over all involved walls is registered in the history before
			// relaxEndpoints splits any ends; the moved wall is split before the cached ones.
			super.attach(model, inputHistory, prefs);
			inputHistory.register(new Connector.Transform(handles), handles);
			// first movedHandle
			relaxEndpoints(movedHandle, snapped.keySet());
			for (Wall2 i : snapped.keySet()) {
				relaxEndpoints(i, snapped.keySet());
			}
			return this;
		}

		@Override
		public void applyLayout(Level level) {
			// When the wall before the moved one is linked, the painter repositions from the moved
			// wall's offset to its start, with snapping off and bounds holding only the origin.
			if (movedHandle.getPrevious().isLinked()) {
				BoundingBox p0 = new BoundingBox();
				p0.includePoint(0, 0);
				painter.enabled = false;
				painter.findPosition(movedHandle.getOffsetX(), movedHandle.getOffsetY(), movedHandle.start.posX, movedHandle.start.posY, p0);
			}
			for (Room r : parts) {
				r.removeHiddenEdges();
			}
			Set<Wall2> modifiedZFill = new HashSet<Wall2>();
			modifiedZFill.add(movedHandle);
			modifiedZFill.add(movedHandle.getPrevious());
			modifiedZFill.add(movedHandle.getNext());
			for (SnapPoint snapPoint : snapped.values()) {
				modifiedZFill.add(snapPoint.handle);
				modifiedZFill.add(snapPoint.handle.getPrevious());
				modifiedZFill.add(snapPoint.handle.getNext());
			}
			level.openings.invalidateFor(modifiedZFill.toArray(new Wall2[modifiedZFill.size()]));
		}

		@Override
		protected boolean isReady(Model model) {
			// Returns true as soon as any room's floor area is below 1 or any involved wall
			// crosses a wall of the current level.
			for (Room r : parts) {
				if (r.getFloorArea() < 1) {
					return true;
				}
			}
			// Check for crossing walls
			for (Wall2 pair : handles) {
				for (Wall2 i : model.getCurrentLevel().iterateWalls()) {
					if (i.crossesWall(pair)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		protected double getStartX() {
			return movedHandle.getOffsetX();
		}

		@Override
		protected double getStartY() {
			return movedHandle.getOffsetY();
		}

		@Override
		protected Shape getStyle() {
			return domain;
		}

	}

	/**
	 * Uses the cached snaps without refreshing them, so updateSnaps should have run first through
	 * hasSnapTargets or distanceToSnap; one ConnectorListener is made for each distinct room.
	 */
	public Connector createSnapPlan(Model model) {
		Set<Room> involvedRooms = new HashSet<Room>();
		Set<Wall2> involvedWalls = new HashSet<Wall2>();
		for (Wall2 i : snapped.keySet()) {
			involvedRooms.add(i.getFloor());
			involvedWalls.add(i);
			involvedWalls.add(i.getPrevious());
			involvedWalls.add(i.getNext());
		}
		involvedRooms.add(movedHandle.getFloor());
		involvedWalls.add(movedHandle);
		involvedWalls.add(movedHandle.getPrevious());
		involvedWalls.add(movedHandle.getNext());
		List<ConnectorListener> involved = new ArrayList<>(involvedRooms.size());
		for (Room i : involvedRooms) {
			involved.add(new ConnectorListener(i));
		}
		return new SnapSolver(
				new CursorHelper(model, snapped.keySet()), //
				involved, involvedRooms, involvedWalls);
	}

	@Override
	public void draw(Canvas2 canvas, PlanView viewShape) {
		final double cx = (movedHandle.start.posX + movedHandle.end.posX) / 2;
		final double cy = (movedHandle.start.posY + movedHandle.end.posY) / 2;
		// The marker sits 4 model paddings to the side of the moved wall's midpoint. draw also
		// sets the center used by distanceToSnap.
		final double scaledGap = viewShape.getModelPadding() * 4;
		// (dirY, -dirX) is perpendicular to the wall; with direction (1, 0) and padding 2, the gap
		// is 8 and the marker sits 8 below the midpoint in y. Taking the angle modulo PI makes
		// both wall directions draw alike.
		centerX = cx + dirY * scaledGap;
		centerY = cy - dirX * scaledGap;
		MarkerOverlay.drawMarker(canvas, viewShape.getProjection(), true, //
				centerX, centerY, cx, cy,
				RotationCache.forAngle(GeometryUtils.angleOf(dirX, dirY) % Math.PI,
						false, 0, Math.PI));
	}

	@Override
	public void onPointer(Void id, double x, double y) {
		movedHandle.setPosition(x, y);
		for (SnapPoint i : snapped.values()) {
			// Each cached wall keeps its perpendicular offset: the perpendicular at its origin
			// meets the line through the pointer along the wall direction. With direction (1, 0),
			// origin (5, 3), offset (0, 2) and pointer (0, 10), the crossing is (5, 10) and the
			// wall goes to (5, 12).
			GeometryUtils.segmentIntersection(scratch, //
					i.originX, i.originY, i.originX - dirY, i.originY + dirX, //
					x, y, x + dirX, y + dirY, false, 0);
			i.handle.setPosition(scratch[0] + i.offsetX, scratch[1] + i.offsetY);
		}
	}

	public void setSnapping(boolean enabled) {
		// Either value makes the next updateSnaps rebuild the cache; only true also turns snapping
		// off on the handles of the previously cached walls.
		this.snapState = enabled ? modeOn : modeLocked;
	}

	public boolean hasSnapTargets() {
		updateSnaps();
		return !snapped.isEmpty();
	}

}
