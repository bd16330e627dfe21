/*
 * Models one vertex of a room's wall loop, joining the wall that ends here (start) with the wall
 * that begins here (end), plus the previous and next corners given by setNeighbors. updatePosition
 * intersects the lines of the two walls to place the corner. dragTo moves both wall endpoints,
 * repositions the corner, shifts the doors on the end wall and marks the plan dirty. Snapping and
 * lock checks follow the links between walls. splitAt and remove edit room.edges and then call
 * room.rebuildCorners().
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.RotateGesture;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.attach.Snapper;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.ConnectionUtil;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.primitives.ArrayDoubleList;

public final class Corner extends XmlElement implements Snapper.Corner, SnapTarget, Tool.TypedTool<Void>, Shape, PointSource {
	/**
	 * Counter for new corners, which pass ids -1, -2, -3 and so on to the superclass.
	 */
	private static int nextId = 1;

	public double posX;
	public double posY;
	/** Plan this corner is part of. */
	private final Room plan;
	/** Wall ending at this corner. */
	public final Wall2 start;
	/** Wall starting at this corner. */
	public final Wall2 end;
	/** Previous corner. */
	private Corner previous;
	/** Next corner. */
	private Corner next;

	/**
	 * Registers itself as the end of start and the start of end before computing its position, so
	 * both walls need their origins and directions set first; previous and next stay null until
	 * setNeighbors is called, which the angle methods rely on.
	 */
	public Corner(Room plan, Wall2 start, Wall2 end) {
		super(-nextId++);
		this.plan = plan;
		this.start = start;
		this.end = end;
		start.setEnd(this);
		end.setStart(this);
		updatePosition();
	}

	@Override
	public int countItems() {
		return 0;
	}

	@Override
	public double getValueAt(int place) {
		// Ignores place and gives the angle span in degrees, so a span of π/2 returns 90.
		return Math.toDegrees(getAngleSpan());
	}

	@Override
	public int getDimensionCount() {
		return 1;
	}

	@Override
	public int get(int dimPlace) {
		return 0;
	}

	@Override
	public boolean allowsZero(int place) {
		return false;
	}

	@Override
	public Connector connect(SnapTarget with, boolean forReal, Dimension target, WallPiece item, SnapMode snapMode) {
		// A dangling corner snaps to its room, unless the room is hidden or the target already
		// lies on that floor.
		if (isDangling()) {
			Room floor = start.getFloor();
			if (floor.isHidden())
				return null;
			if (ConnectionUtil.isOnFloor(floor, with))
				return null;
			return snapMode.connectToRoom(floor, item);
		}
		// Refuses snaps that would fight a forward link: to a linked neighbour corner, to a
		// parallel wall next to a linked wall, or to a door sash on one of this corner's own
		// walls.
		if (with != null) {
			if (with instanceof Corner) {
				Corner corner = (Corner)with;
				if (corner == previous && start.isLinkedForward())
					return null;
				if (corner == next && end.isLinkedForward())
					return null;
			} else if (with instanceof Wall2) {
				// The target direction is its right minus x and its bottom minus y at index 3,
				// tested for being parallel to each wall.
				double angleX = target.getRight(3) - target.getX(3);
				double angleY = target.getBottom(3) - target.getY(3);
				Wall2 wall = (Wall2)with;
				if (previous.start == wall && start.isLinkedForward() && GeometryUtils.isParallel(start.dx, start.dy, angleX, angleY))
					return null;
				if (next.end == wall && end.isLinkedForward() && GeometryUtils.isParallel(end.dx, end.dy, angleX, angleY))
					return null;
			} else if (with instanceof Door.Sash) {
				PlanPart wall = ((Door.Sash)with).getDoor().getWall();
				if (wall == start && (start.isLinkedForward() || end.isOpen()))
					return null;
				if (wall == end && (end.isLinkedForward() || start.isOpen()))
					return null;
			}
		}
		return snapMode.connectToWall(end);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(Shape selection, int mark) {
		return new RotateGesture(this);
	}

	@Override
	public Shape.Renderer createView(Model model, Preferences preferences, int flags) {
		return null;
	}

	@Override
	public Model.Unit getDimensionUnit(int part) {
		return Model.Unit.ANGLE;
	}

	@Override
	public Shape.LockState getState(int mark) {
		// Walks at most as many steps as the floor has corners, in both directions along walls
		// that are linked back; the cap ends the walk on a fully linked ring. The first unlinked
		// wall whose far corner is not dangling gives OK, and a dangling corner ends that side.
		int limit = start.getFloor().corners.size();
		Wall2 wall1 = start;
		Wall2 wall2 = end;
		while (limit-- > 0) {
			if (wall1 != null)
				if (wall1.isLinkedBack())
					wall1 = wall1.getPrevious();
				else if (wall1.start.isDangling())
					wall1 = null;
				else
					return Shape.LockState.OK;
			if (wall2 != null)
				if (wall2.isLinkedBack())
					wall2 = wall2.getNext();
				else if (wall2.end.isDangling())
					wall2 = null;
				else
					return Shape.LockState.OK;
		}
		return Shape.LockState.LOCKED;
	}

	@Override
	public ColorPalette getHandle(int mark) {
		return ColorPalette.NONE;
	}

	@Override
	public List<Overlay> listHandles(Model model, Level level, double scale) {
		List<Overlay> overlays = new ArrayList<>(1);
		overlays.add(new MarkerOverlay(this));
		return overlays;
	}

	@Override
	public void dragTo(double x, double y) {
		// Clearing the positioned flags makes updatePosition intersect the wall lines instead of
		// copying the end origin. Doors shift by the change in net length, so an end wall going
		// from 300 to 280 gives moveDoors(20).
		start.clearPositioned();
		end.clearPositioned();
		start.moveEndpoint(x, y, false);
		end.moveEndpoint(x, y, true);
		double length = end.getNetLength();
		updatePosition();
		start.resetOrigin();
		end.resetOrigin();
		end.moveDoors(length - end.getNetLength());
		plan.markDirty();
	}

	public void splitAt(double minAngle, double dx, double dy, int sideMatch) {
		// getCornerAngle is a cosine, so the split happens only when its magnitude reaches
		// minAngle and neither wall has zero length.
		if (Math.abs(getCornerAngle()) < Math.abs(minAngle))
			return;

		if (start.hasZeroLength())
			return;
		if (end.hasZeroLength())
			return;

		Room room = start.getFloor();
		// The new wall runs from the corner toward (dx, dy), relative to the room origin and with
		// start's thickness, and goes into the list just after start.
		Wall2 newboy = new Wall2(room, posX - room.getOriginX(), posY - room.getOriginY(), posX + dx - room.getOriginX(), posY + dy - room.getOriginY(), start.getThickness(), IdGenerator.DEFAULT);
		newboy.put(0, sideMatch);
		room.edges.add(room.edges.indexOf(start) + 1, newboy);
		room.rebuildCorners();
	}

	@Override
	public void put(int cursor, int mode) {
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList renderer) {
		renderer.add(this.posX);
		renderer.add(posY);
	}

	@Override
	public void attachTo(Level level, Tool.ToolAction initial) {
	}

	@Override
	public void onPointer(Void point, double x, double y) {
		dragTo(x, y);
	}

	@Override
	public void collectTargets(Collection<SnapTarget> selected, Collection<SnapTarget> actual, double x, double y) {
		// When exactly one target is selected, nothing is added.
		if (selected.size() == 1)
			return;
		// Both walls are added when the pointer direction is parallel to a forward-linked wall or
		// not parallel to a blocked one; the next branch makes the same test for end.
		if ((GeometryUtils.isParallel(x, y, start.dx, start.dy) && start.isLinkedForward()) ||
				!GeometryUtils.isParallel(x, y, start.dx, start.dy) && start.isBlocked()) {
			actual.add(start);
			actual.add(end);
		} else if ((GeometryUtils.isParallel(x, y, end.dx, end.dy) && end.isLinkedForward()) ||
				!GeometryUtils.isParallel(x, y, end.dx, end.dy) && end.isBlocked()) {
			actual.add(start);
			actual.add(end);
		} else if (Math.abs(getCornerAngle()) >= 0.87) {
			actual.add(start);
			actual.add(end);
		} else {
			actual.add(this);
		}
	}

	@Override
	public double getX() {
		return this.posX;
	}

	@Override
	public double getY() {
		return this.posY;
	}

	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> collect) {
	}

	@Override
	public void collectAttributes(Map<String, String> attrib) {
	}

	@Override
	public boolean isMergeableWith(Tool tool) {
		return tool == start || tool == end || tool == plan;
	}

	public boolean remove(boolean forUndo) {
		// A zero-length wall is dropped, with its openings invalidated and its items cleared.
		// Otherwise, outside undo, end is dropped and start is stretched from the previous corner
		// to the next. A forUndo call with two non-zero walls changes nothing and returns false.
		boolean changed = false;
		Room room = getPlan();
		boolean deleteStart = false;
		if (start.hasZeroLength()) {
			// keep end, drop start
			room.edges.remove(start);
			room.getPlan().selection.remove(start);
			room.getPlan().openings.invalidateFor(start);
			start.getItemIndex().clear();
			changed = true;
		} else if (end.hasZeroLength()) {
			// keep start, drop end
			room.edges.remove(end);
			room.getPlan().selection.remove(end);
			room.getPlan().openings.invalidateFor(end);
			end.getItemIndex().clear();
			changed = true;
		} else if (!forUndo) {
			// drop end, keep start
			changed = true;
			deleteStart = true;
			room.edges.remove(end);
			room.getPlan().selection.remove(end);
			Wall2 refWall = start;
			// With a cosine near -1, doors on end move onto start and their offsets grow by
			// start's length, so a door at 50 next to a 300-long start ends up at 350; otherwise
			// the items on both walls are cleared.
			if (GeometryUtils.isNearZero(getCornerAngle() + 1)) {
				double shift = refWall.getLength();
				for (Door item : end.getItemIndex().items()) {
					item.setOffset(item.getOffset() + shift);
					end.getItemIndex().moveTo(item, refWall, false);
				}
			} else {
				room.getPlan().openings.invalidateFor(start);
				room.getPlan().openings.invalidateFor(end);
				start.getItemIndex().clear();
				end.getItemIndex().clear();
				start.dx = next.posX - previous.posX;
				start.dy = next.posY - previous.posY;
			}
		}
		if (deleteStart) {
			// Moves start's origin to the previous corner; its direction toward next was set
			// above, or it stays as it was in the straight case.
			start.setPosition(previous.posX - room.getOriginX(), previous.posY - room.getOriginY());
		}
		if (changed) {
			room.rebuildCorners();
		}
		return changed;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public Snapper.Segment[] getSegments() {
		return new Snapper.Segment[] { start, end };
	}

	/** @return true when the corner cannot be moved: its edges are locked all round (see getState). */
	public boolean isSolved() {
		return getState(0) == Shape.LockState.LOCKED;
	}

	public Corner getNext() {
		return next;
	}

	public Corner getPrevious() {
		return previous;
	}

	public void setNeighbors(Corner previous, Corner next) {
		this.previous = previous;
		this.next = next;
	}

	public Room getPlan() {
		return plan;
	}

	/** Recomputes the corner position from its two walls. */
	public void updatePosition() {
		// Line intersection via a cross product. For start at (0,0) with direction (1,0) and end
		// at (5,3) with direction (0,1), w is 1, afac is 5 and the corner lands at (5,0). Parallel
		// walls (w near zero) fall back to end's origin and skip markDirty.
		if (end.isPositioned()) {
			posX = end.getOriginX();
			posY = end.getOriginY();
		} else {
			double w = start.dx * end.dy - start.dy * end.dx;
			if (GeometryUtils.isNearZero(w)) {
				posX = end.getOriginX();
				posY = end.getOriginY();
				return;
			}
			double afac = ((start.getOriginY() - end.getOriginY()) * end.dx - (start.getOriginX() - end.getOriginX()) * end.dy) / w;
			posX = start.getOriginX() + afac * start.dx;
			posY = start.getOriginY() + afac * start.dy;
		}
		plan.markDirty();
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	public Wall2[] getWalls() {
		return new Wall2[] { start, end };
	}

	public double getCornerAngle() {
		return GeometryUtils.cosineBetween(previous.posX, previous.posY, posX, posY, next.posX, next.posY);
	}

	public double getNextDistance() {
		// Returns the direction angle toward the next corner, not a distance.
		return GeometryUtils.angleOf(next.posX - posX, next.posY - posY);
	}

	public double getAngleSpan() {
		// Subtracts the angle toward next from the angle toward previous and wraps the result into
		// [0, 2π): π/2 minus π gives -π/2, which becomes 3π/2.
		double angle1 = GeometryUtils.angleOf(previous.posX - posX, previous.posY - posY);
		double angle2 = GeometryUtils.angleOf(next.posX - posX, next.posY - posY);
		double span = angle1 - angle2;
		if (span < 0)
			span += 2 * Math.PI;
		return span;
	}

	public boolean isDangling() {
		// With a forward link, one open wall is enough to dangle; without one, both walls must be
		// open and not parallel.
		if (start.isLinkedForward() || end.isLinkedForward()) {
			return start.isOpen() || end.isOpen();
		}
		return start.isOpen() && end.isOpen() && !start.isParallelTo(end);
	}

	@Override
	public HitResult getStyle2() {
		return HitResult.forCorner(this, 0.0);
	}
}
