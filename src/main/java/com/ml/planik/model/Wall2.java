/*
 * Models one straight edge of a room's outline as a start offset relative to the room plus a dx/dy
 * vector, bounded by start and end corners, with a thickness, a height, five colour slots, doors
 * kept in a sorted index, and optional markings. XML attributes read in the constructor and
 * written by collectAttributes round-trip these values. Any geometry change goes through
 * markDirty, which invalidates the plan, the room measures and the wall layer, then recomputes the
 * outline. Dragging, endpoint moves and splitting rewrite origin and offset, refresh the corners
 * and shift doors so they keep their place. The previous and next links drive the lock, blocking
 * and resize-alignment rules, so they must be set before those methods run.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.SortedItemIndex;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ResizeCommand;
import com.ml.planik.attach.AbstractDragConstraint;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.attach.Snapper;
import com.ml.planik.command.attach.AxisRenderer;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.ConnectionUtil;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.LockedOpeningView;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PointHolder;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Wall segment.
 */
public final class Wall2 extends XmlElement implements Snapper.Segment, SnapTarget, Dimension.Anchor, Editable,
	Tool.TypedTool<Void>, ModelListener, Shape, PlanPart, ViewFactory, DimensionOptions {

	/**
	 * Set through setStart; most geometry methods read its posX/posY, so it must be assigned
	 * before the wall is drawn, measured or dragged.
	 */
	public Corner start;

	public Corner end;

	/** Offset from the start to the end of the wall. */
	public double dx, dy;
	/** Start position relative to the room. */
	private double originX, originY;

	/** Whether the start position was set explicitly. */
	private boolean positioned;

	/** Exterior wall width. */
	private double thickness;
	/** Wall height. */
	private double height = 250;
	/**
	 * Side snap line; markDirty refreshes it from the current corners.
	 */
	public final WallOutline outline = new WallOutline();

	/** Wall color in RGB */
	private int color = 0xfff7dd;
	/**
	 * Colour slots 1 and 2 of get/put. Values equal to this default are left out when saving, and
	 * loading falls back to it.
	 */
	private int outerOffset0 = 0xdee5c3, outerOffset1 = 0xdee5c3;
	private int innerOffset0 = 0xdee5c3, innerOffset1 = 0xdee5c3;
	/** Markings on the wall. */
	private List<Marking> markings;
	/** Segments collected from the markings. */
	public Collection<Marking.Segment> markingSegments;

	/**
	 * Length lock; isBlocked and the neighbours' isBlocked read it together with the parallelism
	 * of adjacent edges.
	 */
	private boolean locked = false;
	private boolean moveLocked = false;

	/**
	 * Snap overlay for this edge. listHandles shows it only while it has snap targets.
	 */
	public final SnapHandler handle = new SnapHandler(this);

	/**
	 * Neighbouring edges in the room outline. dragTo, createView, getState, isBlocked and
	 * isJoinBlocked dereference both without null checks.
	 */
	private Wall2 previous, next;
	private final Room floor;
	/**
	 * Doors on this wall, ordered by their offset from the start corner; getNetLength reads the
	 * first one.
	 */
	private final SortedItemIndex doorSet;

	/**
	 * (x, y) is the start and (x2, y2) the end, both relative to the room, so the offset becomes
	 * end minus start; e.g. (10, 20) to (110, 20) gives dx = 100, dy = 0.
	 */
	public Wall2(Room room, double x, double y, double x2, double y2, double width, IdGenerator idgen) {
		super(idgen.next());
		floor = room;
		doorSet = new SortedItemIndex(room.getPlan());
		originX = x;
		originY = y;
		dx = x2 - x;
		dy = y2 - y;
		thickness = width;
	}

	/**
	 * Missing or unparsable numbers read as zero. The flags are true only for the exact value "1",
	 * which matches the "1"-or-empty strings collectAttributes writes.
	 */
	public Wall2(Room room, Map<String, String> attrs, IdGenerator idgen) {
		super(resolveId(attrs, idgen));
		floor = room;
		doorSet = new SortedItemIndex(room.getPlan());

		originX = GeometryUtils.parseDoubleOrZero(attrs.get("x"));
		originY = GeometryUtils.parseDoubleOrZero(attrs.get("y"));
		dx = GeometryUtils.parseDoubleOrZero(attrs.get("dx"));
		dy = GeometryUtils.parseDoubleOrZero(attrs.get("dy"));
		positioned = "1".equals(attrs.get("pos"));
		thickness = GeometryUtils.parseDoubleOrZero(attrs.get("t"));
		if (thickness == 0) {
			// Fall back to the default wall width.
			thickness = room.getPlan().building.getWallWidth();
		}
		// A stored height of 0 cannot survive a reload; it comes back as 250.
		height = GeometryUtils.parseDoubleOrZero(attrs.get("height"));
		if (height == 0) {
			height = 250;
		}
		locked = "1".equals(attrs.get("locked"));
		moveLocked = "1".equals(attrs.get("moveLocked"));
		// Colour attributes that are absent or unparsable keep the field defaults.
		color = GeometryUtils.parseHexOr(attrs.get("c"), color);
		outerOffset0 = GeometryUtils.parseHexOr(attrs.get("of0"), outerOffset0);
		outerOffset1 = GeometryUtils.parseHexOr(attrs.get("of1"), outerOffset1);
		innerOffset0 = GeometryUtils.parseHexOr(attrs.get("os0"), innerOffset0);
		innerOffset1 = GeometryUtils.parseHexOr(attrs.get("os1"), innerOffset1);
	}

	/**
	 * Copies into another room, subtracting (ox, oy) from the source corner positions; the
	 * source's corners must be set. Doors and markings are copied with new ids, and height is not
	 * copied, so the copy keeps 250.
	 */
	public Wall2(Wall2 other, double ox, double oy, Room room, IdGenerator idgen) {
		this(room, other.start.posX - ox, other.start.posY - oy, other.end.posX - ox, other.end.posY - oy, other.thickness, idgen);
		positioned = other.positioned;
		locked = other.locked;
		moveLocked = other.moveLocked;
		color = other.color;
		outerOffset0 = other.outerOffset0;
		outerOffset1 = other.outerOffset1;
		innerOffset0 = other.innerOffset0;
		innerOffset1 = other.innerOffset1;
		for (Door door : other.doorSet.items()) {
			doorSet.add(new Door(door, this, idgen), this);
		}
		if (other.markings != null) {
			markings = new ArrayList<>(other.markings.size());
			for (Marking marking : other.markings) {
				markings.add(new Marking(marking, this, 0, 0, idgen));
			}
			// Refreshes markingSegments and the selection entry for the copied markings.
			updateMarkings();
		}
	}

	/**
	 * Each geometry change must reach the plan and the room, and must refresh the outline from the
	 * corners, which must already be set.
	 */
	@Override
	public void markDirty() {
		super.markDirty();
		floor.getPlan().markDirty();
		floor.invalidateMeasures();
		floor.clearWallsLayer();
		outline.updateCorners(this);
	}

	boolean isPositioned() {
		return positioned;
	}

	public void clearPositioned() {
		positioned = false;
	}

	@Override
	public void reset() {
		floor.invalidateMeasures();
		floor.clearWallsLayer();
	}

	@Override
	public double getLength() {
		// Measured between the corner positions, which can differ from the stored dx/dy until
		// corners are updated.
		return GeometryUtils.length(end.posX - start.posX, end.posY - start.posY);
	}

	@Override
	public double getValueAt(int index) {
		// Index 0 is the length; any other index returns the thickness.
		return index == 0 ? getLength() : thickness;
	}

	/** Shift all attached doors along the wall by the given offset. */
	public void moveDoors(double offset) {
		// Subtracting moves every door toward the start corner by offset; a negative offset moves
		// them toward the end.
		for (Door door : doorSet.items()) {
			door.setOffset(door.getOffset() - offset);
		}
	}

	/**
	 * Set the start position relative to the room and mark the wall as positioned.
	 */
	public void setPosition(double newX, double newY) {
		positioned = true;
		originX = newX;
		originY = newY;
	}

	/**
	 * Plan coordinate of the start: room offset plus the room-relative origin.
	 */
	@Override
	public double getOffsetY() {
		return floor.getOffsetY() + originY;
	}

	/** @return the x of the start position on the plan (the room origin plus the relative start). */
	/** Sets the wall height. */
	public void setHeight(double height) {
		this.height = height;
	}

	/**
	 * A length-locked edge is linked to its neighbours: moving one of its corners moves the other
	 * too (see Corner.getState and Corner.collectTargets).
	 */
	public boolean isLinkedForward() {
		return isLocked();
	}

	public boolean isLinkedBack() {
		return isLocked();
	}

	public boolean isLinked() {
		return isLocked();
	}

	/** An edge that cannot give way when a corner moves (see {@link #isBlocked()}). */
	public boolean isOpen() {
		return isBlocked();
	}

	/** Same as {@link #get(int)}: the colour in the given slot. */
	public int getColor(int index) {
		return get(index);
	}

	/** The size lock of an edge is its length lock. */
	@Override
	public void setSizeLocked(boolean value) {
		setLocked(value);
	}

	@Override
	public boolean isSizeLocked() {
		return isLocked();
	}

	/** An edge turns only with its room. */
	@Override
	public void setRotationLocked(boolean value) {
	}

	@Override
	public boolean isRotationLocked() {
		return false;
	}

	/** The editable values: length and thickness (see getValueAt). */
	@Override
	public int getDimensionCount() {
		return 2;
	}

	/** Like a free wall, an edge is never solved on its own. */
	@Override
	public boolean isSolved() {
		return false;
	}

	/** Markings on an edge move with it. */
	@Override
	public boolean hasOffset() {
		return true;
	}

	/**
	 * Despite the name, this returns a plan coordinate, the same value as getOffsetX.
	 */
	public double getOriginX() {
		return getOffsetX();
	}

	/** @return the y of the start position on the plan. */
	public double getOriginY() {
		return getOffsetY();
	}

	void setNeighbours(Wall2 prev, Wall2 next) {
		this.previous = prev;
		this.next = next;
	}

	public boolean isParallelTo(Wall2 other) {
		return GeometryUtils.isParallel(dx, dy, other.dx, other.dy);
	}

	/**
	 * Delegates to GeometryUtils.isPerpendicular on the two offset vectors; isJoinBlocked relies
	 * on this result.
	 */
	public boolean overlapsWith(Wall2 other) {
		return GeometryUtils.isPerpendicular(dx, dy, other.dx, other.dy);
	}

	/**
	 * Tests whether wall overlaps or crosses the specified wall.
	 */
	public boolean crossesWall(Wall2 other) {
		// Walls sharing a corner object are never reported as crossing, so adjacent edges do not
		// trigger.
		if (end == other.start || end == other.end
			|| start == other.start || start == other.end) {
			// Walls are connected to each other, so ignore it.
			return false;
		}
		// Cross product of the two direction vectors. Near zero means parallel or collinear lines,
		// which count as not crossing.
		double denominator = (end.posX - start.posX) * (other.end.posY - other.start.posY) - (end.posY - start.posY)
			* (other.end.posX - other.start.posX);
		if (GeometryUtils.isNearZero(denominator)) {
			// parallel
			return false;
		}

		// s is the parameter along this wall, and t below the parameter along the other. Both must
		// lie in [0, 1] with a 1e-7 tolerance, so touching at an end still counts.
		double s = ((start.posY - other.start.posY) * (other.end.posX - other.start.posX) - (start.posX - other.start.posX)
			* (other.end.posY - other.start.posY))
			/ denominator;
		if (s < -0.0000001 || s > 1.0000001)
			return false;
		double t = ((start.posY - other.start.posY) * (end.posX - start.posX) - (start.posX - other.start.posX) * (end.posY
			- start.posY))
			/ denominator;
		return !(t < -0.0000001 || t > 1.0000001);
	}

	/** Return whether wall has no length. */
	public boolean hasZeroLength() {
		// Uses the corner positions with a 0.001 tolerance, while hasZeroOffset checks the stored
		// vector with 0.0001. isDegenerate is true if either test holds.
		return Math.abs(end.posX - start.posX) < 0.001 && Math.abs(end.posY - start.posY) < 0.001;
	}
	/** Return whether the wall line has zero length. */
	public boolean hasZeroOffset() {
		return Math.abs(dx) < 0.0001 && Math.abs(dy) < 0.0001;
	}

	@Override
	public boolean isDegenerate() {
		return hasZeroOffset() || hasZeroLength();
	}

	/** Return the distance from the first door to the wall end. */
	public double getNetLength() {
		// Example: wall length 500 with the first door at offset 120 gives 380. A wall without
		// doors gives 0.
		if (doorSet.isEmpty()) {
			return 0;
		} else {
			return getLength() - doorSet.first().getOffset();
		}
	}

	/**
	 * The wall stays in the plan selection only while its markings yield at least one segment. A
	 * null or empty list also clears markingSegments, which accept then reads.
	 */
	void updateMarkings() {
		if (markings == null || markings.isEmpty()) {
			markingSegments = null;
			floor.getPlan().selection.remove(this);
		} else {
			markingSegments = Marking.collectSegments(markings);
			if (markingSegments.isEmpty()) {
				floor.getPlan().selection.remove(this);
			} else {
				floor.getPlan().selection.add(this);
			}
		}
	}

	@Override
	public void onPointer(Void add, double x, double y) {
		dragTo(x, y);
	}

	@Override
	public void accept(Canvas2 canvas) {
		// The unit vector turns each segment's start and end distances into points along the wall
		// from the start corner. markingSegments must be non-null and the wall must have length.
		double dx = (end.posX - start.posX), dy = (end.posY - start.posY);
		double len = Math.sqrt(dx * dx + dy * dy);
		double nx = dx / len, ny = dy / len;
		for (Marking.Segment s : markingSegments) {
			canvas.setColor(0xff000000 | s.color);
			canvas.drawLine(start.posX + nx * s.start, start.posY + ny * s.start, start.posX + nx * s.end, start.posY + ny
				* s.end);
		}
	}

	@Override
	public void attachTo(Level level, Tool.ToolAction actionType) {
		// nothing
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList out) {
		out.add(start.posX);
		out.add(start.posY);
		out.add(end.posX);
		out.add(end.posY);
	}

	/**
	 * The new point becomes the room-relative start. The next wall's net length is read before the
	 * corners move, so its doors can then be shifted by the change. Example: 380 before and 350
	 * after gives moveDoors(30), keeping the doors at the same distance from that wall's end.
	 */
	@Override
	public void dragTo(double newX, double newY) {
		originX = newX - floor.getOffsetX();
		originY = newY - floor.getOffsetY();
		markDirty();
		double netLength = next.getNetLength();
		clearPositioned();
		next.clearPositioned();
		start.updatePosition();
		end.updatePosition();
		// After the corners update, both walls take their start corner as the new origin and are
		// marked positioned again.
		resetOrigin();
		next.resetOrigin();
		next.moveDoors(netLength - next.getNetLength());
		floor.markDirty();
		// Snapping is enabled on this wall and both neighbours, since all three lines changed.
		handle.setSnapping(true);
		previous.handle.setSnapping(true);
		next.handle.setSnapping(true);
	}

	/** Move one end of the wall to the given point, keeping the other end. */
	void moveEndpoint(double x, double y, boolean atStart) {
		// Moving the start keeps the end fixed by setting the offset to end minus the new point.
		// Moving the end keeps the start: the origin x - dx equals the start corner minus the room
		// offset.
		if (atStart) {
			dx = end.posX - x;
			dy = end.posY - y;
			originX = x - floor.getOffsetX();
			originY = y - floor.getOffsetY();
		} else {
			dx = x - start.posX;
			dy = y - start.posY;
			originX = x - dx - floor.getOffsetX();
			originY = y - dy - floor.getOffsetY();
		}
		markDirty();
		handle.setSnapping(true);
	}

	/** Take the start corner as the wall position. */
	void resetOrigin() {
		setPosition(start.posX - floor.getOffsetX(), start.posY - floor.getOffsetY());
	}

	/**
	 * Divides the length by distance and then divides the offset by that ratio, which equals start
	 * + offset * distance / length. Example: offset (300, 400), distance 100 gives ratio 5 and
	 * point start + (60, 80).
	 */
	@Override
	public void pointAlong(double distance, Position pos) {
		double dx = this.dx, dy = this.dy;
		double l = Math.sqrt(dx * dx + dy * dy);
		l /= distance;
		pos.x = start.posX + this.dx / l;
		pos.y = start.posY + this.dy / l;
	}

	void setStart(Corner start2) {
		start = start2;
	}

	public void setNext(Wall2 next) {
		this.next = next;
	}

	public void setPrevious(Wall2 previous) {
		this.previous = previous;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	@Override
	public boolean isMergeableWith(Tool tool) {
		// A resize merges only with a tool that is this wall's own room.
		return tool == floor;
	}

	@Override
	public Shape.Renderer createView(Model model, Preferences prefs, int mode) {
		// Mode 1 edits thickness. Its resize also refreshes measures of rooms whose outline meets
		// the widened box (margin 1), resets doors on their overlapping walls, and stores the
		// value as the exterior wall thickness preference.
		if (mode == 1) {
			return new AxisRenderer(mode) {
				@Override
				public void resize(double value) {
					setExteriorThickness(value);
					// Refresh rooms and doors that overlap the wall.
					BoundingBox vs = createViewShape(model);
					for (Room room : floor.getPlan().rooms) {
						if (room.getOutlinePoints().intersectsBoxWithMargin(vs, 1)) {
							room.invalidateMeasures();
							for (Wall2 wall : room.edges) {
								if (vs.intersectsBoxWithMargin(wall.createViewShape(model), 1)) {
									XmlElement.resetAll(wall.doorSet.items());
								}
							}
						}
					}
					prefs.setFloat("exteriorWallThickness", (float) value);
				}
			};
		}

		// A side is aligned when the neighbour is blocked or runs parallel; an aligned side whose
		// corner is dangling cannot be resized.
		boolean startAligned = previous.isBlocked() || GeometryUtils.isParallel(previous.dx, previous.dy, dx, dy);
		// Cannot resize previous if dangling
		boolean startEnabled = !(startAligned && this.start.isDangling());

		boolean endAligned = next.isBlocked() || GeometryUtils.isParallel(next.dx, next.dy, dx, dy);
		// Cannot resize next if dangling
		boolean endEnabled = !(endAligned && end.isDangling());

		// 0 means no side is favoured, 1 the start, 2 the end. Example: a parallel previous wall
		// and a non-parallel next wall with no snap targets make the end free and the start not,
		// giving 2.
		int alignment = 0;
		if (startEnabled && endEnabled) {
			boolean startFree = !startAligned && !previous.handle.hasSnapTargets();
			boolean endFree = !endAligned && !next.handle.hasSnapTargets();
			if (startFree && !endFree) {
				alignment = 1;
			} else if (!startFree && endFree) {
				alignment = 2;
			} else if (!startFree && !endFree) {
				if (startAligned && !endAligned) {
					// Has parallel wall at start connector only
					alignment = 1;
				} else if (!startAligned && endAligned) {
					// Has parallel wall at end connector only
					alignment = 2;
				}
			}
		}

		// A disabled side gets no connector. An aligned neighbour uses the one-argument fromWall,
		// and any other neighbour the form with two nulls.
		return new SideLayout(model, startEnabled ? (startAligned ? SnapMode.PlanActions.fromWall(previous) : SnapMode.PlanActions.fromWall(
			previous, null, null)) : null, endEnabled ? (endAligned ? SnapMode.PlanActions.fromWall(next) : SnapMode.PlanActions
			.fromWall(next, null, null)) : null, alignment, prefs);
	}

	/**
	 * Start handle appears in every mode except 1 and 3, and the end handle only in modes 1, 2 and
	 * 3.
	 */
	@Override
	public final boolean isStartEnabled(int mode) {
		return mode != 1 && mode != 3;
	}

	@Override
	public final boolean isEndEnabled(int mode) {
		return mode == 1 || mode == 3 || mode == 2;
	}

	@Override
	public Position getPoint() {
		return new Position(start.posX, start.posY);
	}

	@Override
	public List<Marking> collectPieces(boolean create) {
		// Only create = true allocates the list; otherwise null means no markings.
		if (create && markings == null) {
			markings = new ArrayList<>();
		}
		return markings;
	}

	@Override
	public void setPieces(List<Marking> pieces, boolean startAtZero) {
		markings = pieces;
		// Segments and the selection are refreshed only when startAtZero is set.
		if (startAtZero) {
			updateMarkings();
		}
	}

	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> children) {
		children.put("doors", doorSet.items());
		if (markings != null) {
			children.put("markings", markings);
		}
	}

	@Override
	public void collectAttributes(Map<String, String> attrs) {
		attrs.put("name", "edge");
		// Saves the start from the current corner rather than the origin field, so a corner moved
		// since the last reset is stored where it is.
		attrs.put("x", GeometryUtils.formatWithPrecision(start.posX - floor.getOffsetX(), true, 1e10));
		attrs.put("y", GeometryUtils.formatWithPrecision(start.posY - floor.getOffsetY(), true, 1e10));
		attrs.put("dx", GeometryUtils.formatWithPrecision(dx, true, 1e10));
		attrs.put("dy", GeometryUtils.formatWithPrecision(dy, true, 1e10));
		attrs.put("pos", positioned ? "1" : "");
		attrs.put("t", GeometryUtils.formatDefault(thickness));
		attrs.put("height", GeometryUtils.formatDefault(height));
		attrs.put("locked", locked ? "1" : "");
		attrs.put("moveLocked", moveLocked ? "1" : "");
		attrs.put("c", GeometryUtils.toHex(color));
		if (outerOffset0 != 0xdee5c3) {
			attrs.put("of0", GeometryUtils.toHex(outerOffset0));
		}
		if (outerOffset1 != 0xdee5c3) {
			attrs.put("of1", GeometryUtils.toHex(outerOffset1));
		}
		if (innerOffset0 != 0xdee5c3) {
			attrs.put("os0", GeometryUtils.toHex(innerOffset0));
		}
		if (innerOffset1 != 0xdee5c3) {
			attrs.put("os1", GeometryUtils.toHex(innerOffset1));
		}
	}

	/**
	 * offset holds the split point in plan coordinates and is converted in place to room
	 * coordinates, so the caller's array changes. The new wall starts at the split point and is
	 * inserted right after this one. This wall then ends at the split point and loses its length
	 * lock.
	 */
	public void splitAt(double[] offset, Model model) {
		setPosition(start.posX - floor.getOffsetX(), start.posY - floor.getOffsetY());
		offset[0] -= floor.getOffsetX();
		offset[1] -= floor.getOffsetY();
		Wall2 split = new Wall2(floor, offset[0], offset[1], offset[0] + dx, offset[1] + dy, this.thickness,
			IdGenerator.DEFAULT);
		split.setPosition(offset[0], offset[1]);
		split.color = color;
		split.outerOffset0 = outerOffset0;
		split.outerOffset1 = outerOffset1;
		split.innerOffset0 = innerOffset0;
		split.innerOffset1 = innerOffset1;
		floor.edges.add(floor.edges.indexOf(this) + 1, split);
		setLocked(false);
		dx = offset[0] - originX;
		dy = offset[1] - originY;
		floor.rebuildCorners();
		floor.markDirty();
		handle.setSnapping(false);

		// Move attached doors as well.
		if (!doorSet.isEmpty()) {
			// Distance from the start corner to the split point. Doors at or beyond it move to the
			// new wall with reduced offsets: split at 200 moves a door at 260 to offset 60.
			double dxToSplitPoint = GeometryUtils.length(offset[0] + floor.getOffsetX() - start.posX, offset[1]
				+ floor.getOffsetY() - start.posY);
			// Iterates over a copy because moveTo removes doors from this index.
			for (Door door : new ArrayList<>(doorSet.items())) {
				door.markDirty();
				if (door.getOffset() >= dxToSplitPoint) {
					door.setOffset(door.getOffset() - dxToSplitPoint);
					doorSet.moveTo(door, split, true);
				}
			}
		}
	}

	@Override
	public Shape.LockState getState(int mode) {
		// Only mode 0 (length) reports locks: own length lock first, then both neighbours blocked
		// with both corners dangling.
		if (mode == 0) {
			// Are any of the neighbours locked in a way that we cannot resize ?
			if (locked) {
				return Shape.LockState.LOCKED;
			}
			if (previous.isBlocked() && next.isBlocked()
				&& start.isDangling() && end.isDangling()) {
				return Shape.LockState.LOCKED_OTHER;
			}
		}
		return Shape.LockState.OK;
	}

	/** Return whether wall space and position is fixed and cannot move. */
	public boolean isBlocked() {
		// && binds tighter than ||, so the wall is blocked if it is move-locked, or locked with a
		// blocked join, or if either neighbour is locked and not parallel to it.
		return isMoveLocked() || isLocked() && isJoinBlocked() || previous.isLocked() && !isParallelTo(previous)
			|| next.isLocked() && !isParallelTo(next);
	}

	/**
	 * Both neighbours parallel leaves the join open. Neither parallel blocks it unless the
	 * neighbours are parallel to each other. With exactly one parallel, the other neighbour is
	 * tested with overlapsWith.
	 */
	private boolean isJoinBlocked() {
		boolean a = isParallelTo(previous);
		boolean b = isParallelTo(next);
		if (a && b) {
			return false;
		} else if (!a && !b) {
			return !previous.isParallelTo(next);
		} else {
			return !overlapsWith(a ? next : previous);
		}
	}

	/**
	 * Converts a plan coordinate to room-relative without marking the wall positioned or dirty.
	 */
	public void setX(double x) {
		originX = x - floor.getOffsetX();
	}

	public void setY(double y) {
		originY = y - floor.getOffsetY();
	}

	void setEnd(Corner end2) {
		end = end2;
	}

	public Room getFloor() {
		return floor;
	}

	@Override
	public Vector getDirection() {
		return new Vector(this);
	}

	@Override
	public SortedItemIndex getItemIndex() {
		return doorSet;
	}

	@Override
	public double getOffsetX() {
		return floor.getOffsetX() + originX;
	}

	@Override
	public Model.Unit getDimensionUnit(int index) {
		return null;
	}

	@Override
	public double getThickness() {
		return thickness;
	}

	public double getTime() {
		return thickness;
	}

	@Override
	public void setSelected(boolean selected) {
	}

	@Override
	public OpeningView[] getPanels() {
		return new OpeningView[] { new LockedOpeningView(this) };
	}

	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Set exterior wall width.
	 */
	public void setExteriorThickness(double wallWidth) {
		wallWidth = Model.clampWallWidth(wallWidth);
		boolean changed = wallWidth != thickness;
		thickness = wallWidth;
		if (changed) {
			markDirty();
			floor.markDirty();
			resetAll(doorSet.items());
			handle.setSnapping(true);
		}
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setMoveLocked(boolean locked) {
		moveLocked = locked;
	}

	@Override
	public boolean isMoveLocked() {
		return moveLocked;
	}

	@Override
	public void collectTargets(Collection<SnapTarget> stationaries, Collection<SnapTarget> movables, double x, double y) {
		// nothing
	}

	/**
	 * Slot 0 is the wall colour, and 1 to 4 the outer and inner offset colours. Any other slot
	 * throws, and get uses the same numbering.
	 */
	@Override
	public void put(int edge, int property) {
		if (edge == 0) {
			color = property;
		} else if (edge == 1) {
			outerOffset0 = property;
		} else if (edge == 2) {
			outerOffset1 = property;
		} else if (edge == 3) {
			innerOffset0 = property;
		} else if (edge == 4) {
			innerOffset1 = property;
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int get(int index) {
		if (index == 0) {
			return color;
		}
		if (index == 1) {
			return outerOffset0;
		}
		if (index == 2) {
			return outerOffset1;
		}
		if (index == 3) {
			return innerOffset0;
		}
		if (index == 4) {
			return innerOffset1;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isCurved() {
		return false;
	}

	@Override
	public double getEndY() {
		return end.posY;
	}

	@Override
	public double getEndX() {
		return end.posX;
	}

	@Override
	public boolean isFixed() {
		return false;
	}

	@Override
	public int getType2() {
		return 5;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/** Return the wall height. */
	public double getHeight() {
		return height;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int getSideCount() {
		return floor.isBalcony() ? 1 : 2;
	}

	@Override
	public double getStartX() {
		return start.posX;
	}

	@Override
	public double getStartY() {
		return start.posY;
	}

	@Override
	public boolean allowsZero(int part) {
		return false;
	}

	@Override
	public boolean isActive() {
		return floor.isBalcony();
	}

	/** The openings of a room edge are cut in the room's wall layer. */
	@Override
	public void clearCache() {
		floor.clearWallsLayer();
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(Shape shape, int mode) {
		return new ResizeCommand(shape, mode);
	}

	/**
	 * An unblocked wall snaps as a shape. A blocked wall falls back to moving its room, unless the
	 * room is excluded or move-locked, or the target is already attached to that room, in which
	 * case there is no connector.
	 */
	@Override
	public Connector connect(SnapTarget target, boolean excludeRoom, Dimension dimension, WallPiece layout,
		SnapMode snapMode) {
		if (!isBlocked()) {
			return snapMode.forShape(this, dimension, layout);
		}
		Connector result = null;
		if (excludeRoom) {
			return null;
		}
		if (floor.isMoveLocked()) {
			return null;
		}
		return target == null || !ConnectionUtil.isAttached(floor, target) ? snapMode.forRoom(floor, layout) : result;
	}

	@Override
	public Position offsetPoint(Position pos, boolean outerEdge) {
		return intersect(pos, outerEdge);
	}

	public Position intersect(Position pos, boolean outerEdge) {
		// Projects onto the wall line and records the nearer corner: a scale above 0.5 picks end.
		// A null projection is passed on unchanged.
		Position sp = GeometryUtils.projectPoint(pos.x, pos.y, start.posX, start.posY, end.posX, end.posY, outerEdge);
		if (sp == null) {
			return null;
		}
		sp.children = new Corner[] { (sp.scale > 0.5 ? end : start) };
		return sp;
	}

	@Override
	public int countItems() {
		return 0;
	}

	@Override
	public BoundingBox getBounds(Model model, Level level) {
		BoundingBox box = new BoundingBox();
		box.includePoint(start.posX, start.posY);
		box.includePoint(end.posX, end.posY);
		return box;
	}

	@Override
	public double getX2() {
		return end.posX;
	}

	@Override
	public double getX1() {
		return start.posX;
	}

	@Override
	public double getY1() {
		return start.posY;
	}

	@Override
	public double getY2() {
		return end.posY;
	}

	@Override
	public ColorPalette getHandle(int part) {
		return ColorPalette.NONE;
	}

	@Override
	public HitResult getStyle2() {
		return null;
	}

	/**
	 * The body marker is left out for move-locked walls; corner markers are always added.
	 */
	@Override
	public List<Overlay> listHandles(Model model, Level level, double handleSize) {
		List<Overlay> out = new ArrayList<>(4);
		if (handle.hasSnapTargets()) {
			out.add(handle);
		}
		if (!isMoveLocked()) {
			out.add(new MarkerOverlay(this));
		}
		out.add(new MarkerOverlay(start));
		out.add(new MarkerOverlay(end));
		return out;
	}

	public Wall2 getNext() {
		return next;
	}

	public Wall2 getPrevious() {
		return previous;
	}

	public Wall2[] getNeighbours() {
		return new Wall2[] { this, previous, next };
	}

	public PointHolder createPositionHandle(Position pos) {
		return new PositionHandle(pos.x, pos.y);
	}

	/**
	 * Drag constraint along the wall, for wall resizing.
	 */
	private final class SideLayout extends AbstractDragConstraint {
		private SideLayout(Model model, Connector p, Connector q, int alignment, Preferences prefs) {
			super(new Connector.MoveHistory(), model, p, q, start.posX, start.posY, end.posX, end.posY, alignment,
				prefs);
		}

		@Override
		public double getPosition() {
			return Wall2.this.getLength();
		}
	}

	/**
	 * Point on the wall closest to the given position, kept away from the wall ends.
	 */
	private class PositionHandle extends PointHolder {
		private final Position scratch = new Position(0, 0);
		private final double x, y;

		private PositionHandle(double x, double y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Recomputes from the live corners on each call, then clamps the projection scale to
		 * [0.01, 0.99]; e.g. 1.3 becomes 0.99, 99% of the way from start to end.
		 */
		@Override
		public double[] getPoint() {
			GeometryUtils.projectPoint(x, y, start.posX, start.posY, end.posX, end.posY,
				false, scratch);
			double v = scratch.scale;
			if (v < 0.01) {
				v = 0.01;
			}
			if (v > 0.99) {
				v = 0.99;
			}
			point[0] = v * end.posX + (1 - v) * start.posX;
			point[1] = v * end.posY + (1 - v) * start.posY;
			return point;
		}
	}

	/**
	 * Corner box grown by the thickness, used by the mode 1 resize to find overlapping rooms and
	 * walls.
	 */
	public BoundingBox createViewShape(Model model) {
		BoundingBox box = new BoundingBox();
		box.includePoint(start.posX, start.posY);
		box.includePoint(end.posX, end.posY);
		box.expand(thickness);
		return box;
	}
}
