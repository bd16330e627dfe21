/*
 * A straight wall owned by a room, stored as an origin relative to the room's offset plus a size
 * vector and a thickness, from which four corner points are derived lazily. The wall serves as a
 * draggable tool, a snapping source through its Edge and Corner views, a dimension anchor whose
 * two values are length and thickness, and an XML element that round-trips its attributes, doors
 * and markings. Its plan outline is the wall rectangle with every door's geometry subtracted
 * through the Clipper library. All derived data shares one rule: after origin, size or owner
 * change, invalidate() must run so that corners, direction, outline and renderer are rebuilt.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.SortedItemIndex;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ResizeCommand;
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
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.LockedOpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Geometry fields originX/originY are relative to the owner room, while cornerCoords, innerPoint
 * and outerPoint are absolute plan coordinates recomputed by updateCorners.
 */
public final class Wall extends XmlElement implements Dimension.Anchor, Boundable, Tool.TypedTool<Void>, ModelListener, Shape, PlanPart, ViewFactory, DimensionOptions {
	/**
	 * One side of the wall rectangle, running from corner index from to corner index to; edges 0→1
	 * and 2→3 are the long faces, 1→2 and 3→0 are the ends.
	 */
	public final class Edge implements Snapper.Segment, SnapTarget {
		private final int from;

		private final int to;


		private Edge(int from, int to) {
			this.from = from;
			this.to = to;
		}


		/**
		 * Snapping to a target on the same room, or while the position is locked, resolves against
		 * the wall's size vector; otherwise an unlocked wall simply moves, and a locked one yields
		 * no connector.
		 */
		@Override
		public Connector connect(SnapTarget snappedWith, boolean fixedEndpoint, Dimension fixedDimension, WallPiece fixedWall, SnapMode mode) {
			if (fixedEndpoint) throw new IllegalStateException("Not implemented");
			// From values 1 and 3 belong to the end edges 1→2 and 3→0.
			if (snappedWith != null && (ConnectionUtil.isOnRoom(Wall.this, snappedWith) || positionLocked)) {
				// end edges would change the length of a size locked wall
				if (sizeLocked && (from == 1 || from == 3)) {
					return null;
				}
				return mode.resolve(Wall.this, sizeX, sizeY, from, fixedDimension, fixedWall);
			}
			if (!positionLocked) {
				return mode.resolve(Wall.this, fixedWall);
			}
			return null;
		}


		@Override
		public boolean isStartEnabled(int with) {
			return true;
		}


		@Override
		public boolean isEndEnabled(int with) {
			return false;
		}


		/**
		 * Edge endpoints read cornerCoords directly, so they reflect the last updateCorners call.
		 */
		@Override
		public double getX1() {
			return cornerCoords[2 * from];
		}


		@Override
		public double getY1() {
			return cornerCoords[2 * from + 1];
		}


		@Override
		public double getX2() {
			return cornerCoords[2 * to];
		}


		@Override
		public double getY2() {
			return cornerCoords[2 * to + 1];
		}


		@Override
		public int getType2() {
			return 6;
		}


		@Override
		public void collectTargets(Collection<SnapTarget> hard, Collection<SnapTarget> soft, double x,
				double y) {
		}


		@Override
		public boolean isFixed() {
			return false;
		}


		public Wall getWall() {
			return Wall.this;
		}
	}


	/**
	 * An immutable pair of plan coordinates returned by Corner.getPoint and passed as pointer
	 * deltas.
	 */
	public static class Point {
		/**
		 * A single static Position shared by every Corner of every wall; each onPointer call
		 * overwrites it, so its value is only meaningful inside one call.
		 */
		private static final Position scratch = new Position(0, 0);

		public final double x;
		public final double y;


		private Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}


	/**
	 * A handle for one of the four wall corners; index selects the corner and pointIndex its x
	 * slot in cornerCoords.
	 */
	public final class Corner implements Snapper.Corner, Tool.TypedTool<Point>, PointSource {
		private final int index;

		private final int pointIndex;


		private Corner(int index) {
			this.index = index;
			pointIndex = index * 2;
		}


		@Override
		public List<Overlay> listHandles(Model model, Level level, double zoom) {
			return null;
		}


		@Override
		public void dragTo(double x, double y) {
			throw new IllegalStateException();
		}


		@Override
		public void put(int idx, int color) {
			// not implemented
		}


		@Override
		public int getKind() {
			return 1;
		}


		@Override
		public boolean isCancellable() {
			return true;
		}

		/**
		 * Pushes just this corner's two coordinates, unlike Wall.begin which pushes all eight.
		 */
		@Override
		public void begin(Model model, Level level, Viewport transform,
				ArrayDoubleList gp) {
			gp.add(cornerCoords[pointIndex]);
			gp.add(cornerCoords[pointIndex + 1]);
		}


		/**
		 * Rebuilds origin and size from the drag: the scratch point starts at the drag origin, is
		 * shifted half a thickness across the drag vector, and for corners 1 and 2 is also stepped
		 * back along the vector, giving the new start; stepping it forward along the vector then
		 * gives the new end.
		 */
		@Override
		public void onPointer(Point totalDeltas, double fromX, double fromY) {

			// A zero drag changes nothing, so the wall and its doors are left untouched.
			if (totalDeltas.x - fromX == 0 && totalDeltas.y - fromY == 0) {
				return;
			}

			// corners 0 and 3 lie at the start of the wall
			boolean moveLength = index == 0 || index == 3;
			// length will have to be fixed because we changed the origin
			double oldLength = getFreeLength();
			// drag direction, flipped for the corners at the end of the wall
			double sign = (index == 0 || index == 3) ? 1 : -1;
			final Vector vec = new Vector((totalDeltas.x - fromX) * sign, (totalDeltas.y - fromY) * sign);
			Vector vw = vec.perpendicular();
			// Move wall position based on movement
			Point.scratch.setXY(fromX, fromY);
			Point.scratch.moveAlong(vw, -thickness * (index <= 1 ? 1 : -1) / 2);
			// if the change of X is negative, we will have to move the wall along
			// negative length
			if (sign < 0) {
				Point.scratch.moveAlong(vec, -vec.length);
			}
			// The scratch point is in plan coordinates, so the room offset is subtracted to store
			// a room-relative origin.
			originX = Point.scratch.x - owner.getOffsetX();
			originY = Point.scratch.y - owner.getOffsetY();
			// now we will move the other end by the change
			Point.scratch.moveAlong(vec, vec.length);
			sizeX = Point.scratch.x - originX - owner.getOffsetX();
			sizeY = Point.scratch.y - originY - owner.getOffsetY();

			// Must precede getFreeLength below so the new length is used when computing how far
			// the doors shift.
			invalidate();

			// if we moved the start, we have to fix the offset of doors
			if (moveLength) {
				// For example, a free length of 200 before and 180 after gives shiftDoors(20),
				// lowering every door offset by 20.
				shiftDoors(oldLength - getFreeLength());
			}
		}


		@Override
		public boolean isMergeableWith(Tool other) {
			return other == Wall.this;
		}


		@Override
		public void attachTo(Level level, Tool.ToolAction action) {
		}


		@Override
		public int getType() {
			return 0;
		}


		@Override
		public int get(int with) {
			return 0;
		}


		/**
		 * The edge starting at this corner and the one ending at it, with corner 0 wrapping to
		 * edge 3.
		 */
		@Override
		public Snapper.Segment[] getSegments() {
			return new Snapper.Segment[] { edges[index], edges[index > 0 ? index - 1 : 3] };
		}


		/**
		 * Returns the coordinates of the opposite corner on the same face, not this corner's own.
		 */
		public Point getPoint() {
			int otherIndex = 2 * CORNER_MIRROR[index];
			return new Point(cornerCoords[otherIndex], cornerCoords[otherIndex + 1]);
		}


		@Override
		public OpeningView[] getPanels() {
			return null;
		}


		@Override
		public Dimension[] getSelectedItems(Model model, Level level) {
			return null;
		}


		@Override
		public double getX() {
			return cornerCoords[pointIndex];
		}


		@Override
		public double getY() {
			return cornerCoords[pointIndex + 1];
		}


		@Override
		public ColorPalette getHandle(int point) {
			return ColorPalette.NONE;
		}
	}

	// corner at the other end of the same side of the wall
	private static final int[] CORNER_MIRROR = { 1, 0, 3, 2 };

	/**
	 * Segments built from markings by updateMarkings; null when there are no markings.
	 */
	public Collection<Marking.Segment> visibleMarkings;
	private Vector cachedDirection;

	/**
	 * Wall outline minus door openings, kept until invalidate or clearCache clears it.
	 */
	private Paths cachedOutline;
	private com.ml.planik.view.dxf.Renderer cachedRenderer;

	public final Corner[] corners = new Corner[4];
	/**
	 * Corners 0 to 3 as x,y pairs; 0 and 1 lie on one face from start to end, 2 and 3 on the other
	 * face from end back to start.
	 */
	private final double[] cornerCoords = new double[8];
	/**
	 * Doubles as the "corners computed" flag: updateCorners does nothing while this box is
	 * non-empty, and invalidate resets it.
	 */
	public final BoundingBox pathBuilder = new BoundingBox();

	/**
	 * Mirrors corner 3 (start of the second face); outerPoint mirrors corner 2.
	 */
	private Position innerPoint = new Position(0, 0);
	private Position outerPoint = new Position(0, 0);

	public final Edge[] edges = new Edge[] { new Edge(0, 1), new Edge(1, 2), new Edge(2, 3), new Edge(3, 0) };

	private boolean sizeLocked, positionLocked, rotateLocked;

	/**
	 * Five color slots, read and written by get and put and saved as attributes c0 to c4.
	 */
	private int colors[] = new int[] { 0xfff7dd, 0xfff7dd, 0xfff7dd, 0xfff7dd, 0xfff7dd };

	private Room owner;

	/**
	 * Doors on this wall, re-sorted on every invalidate.
	 */
	private final SortedItemIndex doors;

	public double originX;

	public double originY;

	private double sizeX;

	private double sizeY;

	private double thickness;

	private double height;

	private List<Marking> markings;



	public Wall(Room owner, double originX, double originY, double sizeX, double sizeY, double thickness) {
		this(IdGenerator.DEFAULT.next(), owner, originX, originY, sizeX, sizeY, thickness, 0);
	}


	/**
	 * Creates a 300-unit horizontal wall whose thickness comes from preferences, falling back to
	 * 12, with height 0.
	 */
	public Wall(Room room, double minX, double maxY, Preferences prefs) {
		this(IdGenerator.DEFAULT.next(), room, minX, maxY, 300, 0, prefs.getFloat("wallThickness", 12), 0);
	}


	/**
	 * Each geometry attribute is parsed with parseDoubleOrZero, and the three lock flags are set
	 * only by the exact value "1", matching what collectAttributes writes.
	 */
	public Wall(Room room, Map<String, String> a, IdGenerator generator) {
		this(resolveId(a, generator), room, GeometryUtils.parseDoubleOrZero(a.get("x")), GeometryUtils.parseDoubleOrZero(a.get("y")),
				GeometryUtils.parseDoubleOrZero(a.get("dx")), GeometryUtils.parseDoubleOrZero(a.get("dy")), GeometryUtils.parseDoubleOrZero(a.get("w")),
				GeometryUtils.parseDoubleOrZero(a.get("h")));
		sizeLocked = "1".equals(a.get("sizeLocked"));
		positionLocked = "1".equals(a.get("positionLocked"));
		rotateLocked = "1".equals(a.get("rotateLocked"));
		for (int i = 0; i < colors.length; i++) {
			int color = GeometryUtils.parseHexOr(a.get("c" + i), 0xfff7dd);
			colors[i] = color;
		}
	}


	/**
	 * The copy's origin is the source wall's plan origin re-expressed relative to (minX, maxY);
	 * doors and markings are copied with fresh ids from the generator.
	 */
	public Wall(Wall other, Room room, double minX, double maxY, IdGenerator generator) {
		this(generator.next(), room, other.originX + other.owner.getOffsetX() - minX,
				other.owner.getOffsetY() + other.originY - maxY, other.sizeX, other.sizeY, other.thickness, other.height);
		for (Door door : other.doors.items()) {
			doors.add(new Door(door, this, generator), this);
		}
		sizeLocked = other.sizeLocked;
		positionLocked = other.positionLocked;
		rotateLocked = other.rotateLocked;
		System.arraycopy(other.colors, 0, colors, 0, colors.length);

		if (other.markings != null) {
			markings = new ArrayList<Marking>(other.markings.size());
			for (Marking marking : other.markings) {
				markings.add(new Marking(marking, this, 0, 0, generator));
			}
			// Rebuilds visibleMarkings and plan selection membership for the copied markings.
			updateMarkings();
		}

	}


	/**
	 * NaN origins become 0 and thickness is raised to at least 5; the corner handles are created
	 * here, while cornerCoords stays unset until updateCorners.
	 */
	public Wall(int id, Room owner, double originX, double originY, double sizeX, double sizeY, double thickness,
			double height) {
		super(id);
		doors = new SortedItemIndex(owner.getPlan());
		this.owner = owner;
		this.originX = Double.isNaN(originX) ? 0 : originX;
		this.originY = Double.isNaN(originY) ? 0 : originY;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.thickness = thickness < 5 ? 5 : thickness;
		this.height = height;
		for (int a = 0; a < 4; a++) {
			corners[a] = new Corner(a);
		}
	}


	@Override
	public void attachTo(Level level, Tool.ToolAction action) {
	}


	/**
	 * Each visible marking is drawn as a line parallel to the wall, starting from corner 3 for
	 * subId 0 and from corner 0 otherwise, at the marking's start and end distances along the unit
	 * direction.
	 */
	@Override
	public void accept(Canvas2 gfx) {
		updateCorners();
		double wallLength = Math.sqrt(sizeX * sizeX + sizeY * sizeY);
		double sx = sizeX / wallLength;
		double sy = sizeY / wallLength;
		for (Marking.Segment ms : visibleMarkings) {
			gfx.setColor((ms.color | 0xff000000));
			final Corner c = ms.subId == 0 ? corners[3] : corners[0];
			gfx.drawLine(c.getX() + sx * ms.start, c.getY() + sy * ms.start, c.getX() + sx * ms.end,
					c.getY() + sy * ms.end);
		}
	}


	@Override
	public double getThickness() {
		return thickness;
	}


	/**
	 * Axis 0 edits the length, any other axis edits the thickness.
	 */
	@Override
	public Shape.Renderer createView(Model model, Preferences prefs, int valueIndex) {
		return new AxisRenderer(valueIndex) {
			@Override
			public void resize(double size) {
				// Center of length line must remain at same position
				if (axis == 0) {
					// Length is capped at 10000.
					if (size > 10000) {
						size = 10000;
					}
					double length = length();
					double ux = sizeX / length;
					double uy = sizeY / length;
					// The origin moves back by half the change so the midpoint stays fixed; for
					// example, length 300 resized to 400 gives delta 50, so the midpoint stays 150
					// from the old origin.
					double delta = (size - length) / 2;
					originX -= ux * delta;
					originY -= uy * delta;
					sizeX = ux * size;
					sizeY = uy * size;
				} else {
					// Thickness is clamped to the range 5 to 300.
					thickness = size < 5 ? 5 : size > 300 ? 300 : size;
				}
				invalidate();
				Level currentLevel = model.getCurrentLevel();
				currentLevel.drawDimensions(Wall.this, Wall.this);
			}
		};
	}


	/**
	 * Unlike dragTo, the coordinates are taken as already relative to the owner room.
	 */
	@Override
	public void onPointer(Void lastPosition, double x, double y) {
		// Position is offset from the owner
		setPosition(x, y);
	}


	@Override
	public BoundingBox getBounds(Model model, Level level) {
		updateCorners();
		return pathBuilder;
	}


	@Override
	public List<Overlay> listHandles(Model model, Level level, double zoom) {
		List<Overlay> handles = new ArrayList<Overlay>();
		// Corner handles are offered unless both length and rotation are locked.
		if (!sizeLocked || !rotateLocked) {
			for (Corner cornerHandle : corners) {
				MarkerOverlay markerHandle = new MarkerOverlay(cornerHandle);
				handles.add(markerHandle);
			}
		}
		return handles;
	}


	@Override
	public OpeningView[] getPanels() {
		return new OpeningView[] { new LockedOpeningView(this) };
	}


	@Override
	public double getEndX() {
		updateCorners();
		return outerPoint.x;
	}


	@Override
	public double getEndY() {
		updateCorners();
		return outerPoint.y;
	}


	@Override
	public double getOffsetX() {
		return originX;
	}


	@Override
	public double getOffsetY() {
		return originY;
	}


	@Override
	public boolean isVisible() {
		return false;
	}


	/**
	 * @return the innerPoint
	 */
	@Override
	public double getStartX() {
		updateCorners();
		return innerPoint.x;
	}


	/**
	 * @return the innerPoint
	 */
	@Override
	public double getStartY() {
		updateCorners();
		return innerPoint.y;
	}


	/**
	 * Index 0 is the length and any other index the thickness, matching the two dimensions
	 * reported by getDimensionCount.
	 */
	@Override
	public double getValueAt(int index) {
		return index == 0 ? length() : thickness;
	}


	@Override
	public Position getPoint() {
		updateCorners();
		return new Position(innerPoint.x, innerPoint.y);
	}


	/**
	 * Uses innerPoint and outerPoint as last computed, without calling updateCorners.
	 */
	@Override
	public Position offsetPoint(Position point, boolean segmentOnly) {
		return GeometryUtils.closestPoint(point.x, point.y, innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y,
				segmentOnly);
	}


	@Override
	public int getType() {
		return 0;
	}


	/**
	 * Only the length value can report a lock.
	 */
	@Override
	public Shape.LockState getState(int index) {
		return index == 0 && sizeLocked ? Shape.LockState.LOCKED : Shape.LockState.OK;
	}


	@Override
	public boolean isSolved() {
		return false;
	}


	@Override
	public Model.Unit getDimensionUnit(int h) {
		return null;
	}


	@Override
	public int getDimensionCount() {
		return 2;
	}


	@Override
	public int countItems() {
		return -1;
	}


	@Override
	public com.ml.planik.command.Tool getEditTool(Shape in, int unit) {
		return new ResizeCommand(in, unit);
	}


	public void setThickness(double newThickness) {
		this.thickness = newThickness < 5 ? 5 : newThickness;
	}


	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(double height) {
		this.height = height;
	}


	public double getHeight() {
		return height;
	}


	@Override
	public void setMoveLocked(boolean locked) {
		positionLocked = locked;
	}

	@Override
	public boolean isMoveLocked() {
		return positionLocked;
	}

	@Override
	public void setSizeLocked(boolean locked) {
		sizeLocked = locked;
	}

	@Override
	public boolean isSizeLocked() {
		return sizeLocked;
	}

	@Override
	public void setRotationLocked(boolean locked) {
		rotateLocked = locked;
	}

	@Override
	public boolean isRotationLocked() {
		return rotateLocked;
	}

	/** The origin of a free wall is relative to its room, so its markings stay in plan coordinates. */
	@Override
	public boolean hasOffset() {
		return false;
	}

	/** @return the x of the wall origin on the plan (the room origin plus the wall's own). */
	public double getOriginX() {
		return owner.getOffsetX() + originX;
	}

	/** @return the y of the wall origin on the plan. */
	public double getOriginY() {
		return owner.getOffsetY() + originY;
	}

	/** A free wall can be trimmed by the openings that cross it. */
	@Override
	public boolean isFixed() {
		return false;
	}

	/** A free wall is always shown. */
	@Override
	public boolean isHidden() {
		return false;
	}

	/** The length lock. */
	@Override
	public boolean isLocked() {
		return sizeLocked;
	}


	@Override
	public Vector getDirection() {
		if (cachedDirection != null) {
			return cachedDirection;
		}
		// A zero-length wall gets the direction (1, 0) so the vector is never zero.
		cachedDirection = new Vector(sizeX == 0 && sizeY == 0 ? 1 : sizeX, sizeY);
		return cachedDirection;
	}


	/**
	 * Returns 0 when there are no doors; otherwise the length remaining past the first door in
	 * sorted order.
	 */
	public double getFreeLength() {
		if (doors.isEmpty()) {
			return 0;
		}
		return length() - doors.first().getOffset();
	}


	@Override
	public double getLength() {
		return length();
	}

	public double length() {
		return GeometryUtils.length(sizeX, sizeY);
	}


	@Override
	public boolean isCancellable() {
		return false;
	}


	@Override
	public void put(int point, int i) {
		colors[point] = i;
	}


	/**
	 * Adds eight values, x and y for corners 0 to 3 in order.
	 */
	@Override
	public void begin(Model model, Level level, Viewport transform, ArrayDoubleList gp) {
		for (Corner cornerHandle : corners) {
			gp.add(cornerHandle.getX());
			gp.add(cornerHandle.getY());
		}
	}


	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}


	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}


	/**
	 * @return the sx
	 */
	public double getSizeX() {
		return sizeX;
	}


	/**
	 * @return the sy
	 */
	public double getSizeY() {
		return sizeY;
	}


	/**
	 * @param originX
	 *            the originX to set
	 */
	/** Moves the wall start to the plan point (x, y). */
	@Override
	public void dragTo(double x, double y) {
		setPosition(x - owner.getOffsetX(), y - owner.getOffsetY());
	}

	public void setPosition(double originX, double originY) {
		this.originX = originX;
		this.originY = originY;
		invalidate();
	}


	/**
	 * Size is stored before setPosition so its invalidate sees both new values.
	 */
	public void setPositionAndSize(double originX, double originY, double sizeX, double sizeY) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		setPosition(originX, originY);
	}


	/**
	 * Set owner for this wall to given room
	 *
	 * @param room
	 *            new owner room
	 */
	public void setOwner(Room room) {
		// The origin is rebased so the plan position is kept; for example, room offset 100, new
		// room offset 40 and originX 10 give 70, still at plan x 110.
		if (room == owner) {
			return;
		}
		originX += owner.getOffsetX() - room.getOffsetX();
		originY += owner.getOffsetY() - room.getOffsetY();
		owner = room;
		invalidate();
	}


	@Override
	public boolean isActive() {
		return false;
	}


	/**
	 * Place a point at the given distance along this wall
	 *
	 * @param distance
	 *            Distance from the inner point along the wall
	 * @param out
	 *            Receives the point
	 */
	@Override
	public void pointAlong(double distance, Position out) {
		// Relies on innerPoint and outerPoint as last computed by updateCorners.
		double dx = outerPoint.x - innerPoint.x;
		double dy = outerPoint.y - innerPoint.y;
		// Dividing the segment length by the distance makes the deltas below scale to that
		// distance; for inner (0,6), outer (300,6) and distance 75, len is 4 and out becomes
		// (75,6).
		double len = Math.sqrt(dx * dx + dy * dy) / distance;
		out.x = innerPoint.x + dx / len;
		out.y = innerPoint.y + dy / len;
	}


	/** Drops the cached direction, outline and corners as well. */
	@Override
	public void markDirty() {
		super.markDirty();
		invalidate();
	}

	/**
	 * Must run after any change of origin, size or owner; it also marks the owning plan dirty.
	 */
	public void invalidate() {
		cachedDirection = null;
		cachedOutline = null;
		// Emptying the box forces the next updateCorners to recompute.
		pathBuilder.reset();
		owner.getPlan().markDirty();
		doors.sortItems();
		if (cachedRenderer != null) {
			cachedRenderer.invalidate();
		}
	}


	@Override
	public void clearCache() {
		cachedOutline = null;
		if (cachedRenderer != null) {
			cachedRenderer.invalidate();
		}
	}


	/**
	 * Lazily fills cornerCoords, innerPoint, outerPoint and the bounding box from origin, size and
	 * thickness.
	 */
	public void updateCorners() {
		if (!pathBuilder.isEmpty()) {
			return;
		}

		// A zero length makes this ratio 0, which is the degenerate case handled below.
		double lengthPerThickness = length() / thickness;

		// a zero length wall only spans its thickness
		if (lengthPerThickness == 0) {
			pathBuilder.includePoint(getOffsetX() + owner.getOffsetX(), getOffsetY() + owner.getOffsetY() - thickness / 2);
			pathBuilder.includePoint(getOffsetX() + owner.getOffsetX(), getOffsetY() + owner.getOffsetY() + thickness / 2);
			return;
		}

		// Normal vector scaled to the thickness
		double nx = sizeY / lengthPerThickness;
		double ny = -sizeX / lengthPerThickness;

		// The first corner is half the thickness from the axis; for origin (0,0), size (300,0) and
		// thickness 12, the ratio is 25, the normal is (0,-12), and the corners come out as
		// (0,-6), (300,-6), (300,6), (0,6).
		double x = owner.getOffsetX() + originX + nx / 2;
		double y = owner.getOffsetY() + originY + ny / 2;

		cornerCoords[0] = x;
		cornerCoords[1] = y;
		pathBuilder.includePoint(x, y);
		x += sizeX;
		y += sizeY;
		cornerCoords[2] = x;
		cornerCoords[3] = y;
		pathBuilder.includePoint(x, y);
		x -= nx;
		y -= ny;
		cornerCoords[4] = x;
		cornerCoords[5] = y;
		outerPoint.x = x;
		outerPoint.y = y;
		pathBuilder.includePoint(x, y);
		x -= sizeX;
		y -= sizeY;
		cornerCoords[6] = x;
		cornerCoords[7] = y;
		innerPoint.x = x;
		innerPoint.y = y;
		pathBuilder.includePoint(x, y);
	}



	/**
	 * True for a near-zero size vector or any coordinate or size component above 1E12 in
	 * magnitude.
	 */
	public boolean isInvalid() {
		return (GeometryUtils.isNearZero(sizeX) && GeometryUtils.isNearZero(sizeY))
				|| Math.abs(sizeX) > 1E12 || Math.abs(sizeY) > 1E12
				|| Math.abs(originX) > 1E12 || Math.abs(originY) > 1E12;
	}


	/**
	 * Pieces replace every existing marking that shares a subId with any of them; for example,
	 * existing subIds {0,0,1} with new {1} keep both 0 entries and swap the 1.
	 */
	@Override
	public void setPieces(List<Marking> pieces, boolean invalidate) {
		if (pieces == null) {
			markings = null;
		} else {
			if (markings == null) {
				markings = new ArrayList<Marking>(pieces);
			} else {
				Set<Integer> gi = new HashSet<Integer>();
				for (Marking m : pieces) {
					gi.add(m.subId);
				}
				// The index advances only when nothing is removed, since removal shifts later
				// items left.
				for (int a = 0; a < markings.size();) {
					if (gi.contains(markings.get(a).subId)) {
						markings.remove(a);
					} else {
						a++;
					}
				}
				markings.addAll(pieces);
			}
		}
		if (invalidate) {
			updateMarkings();
		}
	}


	/**
	 * The wall is in the plan's selection set exactly when it has at least one visible segment.
	 */
	void updateMarkings() {
		if (markings == null || markings.isEmpty()) {
			visibleMarkings = null;
			owner.getPlan().selection.remove(this);
			return;
		}
		// There are some markings, add to plan's wall list
		visibleMarkings = Marking.collectSegments(markings);
		if (visibleMarkings.isEmpty()) {
			owner.getPlan().selection.remove(this);
		} else {
			owner.getPlan().selection.add(this);
		}
	}


	/**
	 * Lock flags are written as "1" or an empty string, which the map constructor reads back as
	 * true or false.
	 */
	@Override
	public void collectAttributes(Map<String, String> target) {
		target.put("name", "wall");
		target.put("x", GeometryUtils.formatDefault(originX));
		target.put("dx", GeometryUtils.formatDefault(sizeX));
		target.put("y", GeometryUtils.formatDefault(originY));
		target.put("dy", GeometryUtils.formatDefault(sizeY));
		target.put("w", GeometryUtils.formatDefault(thickness));
		target.put("h", GeometryUtils.formatDefault(height));
		target.put("sizeLocked", sizeLocked ? "1" : "");
		target.put("positionLocked", positionLocked ? "1" : "");
		target.put("rotateLocked", rotateLocked ? "1" : "");
		for (int i = 0; i < colors.length; i++) {
			target.put("c" + i, GeometryUtils.toHex(colors[i]));
		}
	}


	/**
	 * Markings are written only when the list exists.
	 */
	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> target) {
		target.put("doors", doors.items());
		if (markings != null) {
			target.put("markings", markings);
		}
	}


	@Override
	public int get(int point) {
		return colors[point];
	}


	@Override
	public HitResult getStyle2() {
		return null;
	}


	/**
	 * Reflects the wall across the vertical line at newX: with r as newX minus the room offset,
	 * origin becomes 2r minus originX and sizeX is negated; for example, originX 10, sizeX 100 and
	 * r 50 give origin 90 and size -100.
	 */
	public void setEndX(double newX) {
		double corX = (newX - owner.getOffsetX()) * 2 - originX;
		double corX2 = (newX - owner.getOffsetX()) * 2 - (sizeX + originX) - corX;
		originX = corX;
		sizeX = corX2;
		invalidate();
	}


	@Override
	public ColorPalette getHandle(int point) {
		return ColorPalette.NONE;
	}


	public Room getOwner() {
		return owner;
	}


	@Override
	public List<Marking> collectPieces(boolean create) {
		if (create && markings == null) {
			markings = new ArrayList<Marking>();
		}
		return markings;

	}


	/**
	 * The renderer is created once; when matches reports true the stored drawing is returned,
	 * otherwise the current outline is drawn into it first.
	 */
	public com.ml.planik.view.dxf.Renderer getWallArea(Canvas2 gfx) {
		if (cachedRenderer == null) {
			cachedRenderer = new com.ml.planik.view.dxf.Renderer(gfx, 0, false, Canvas2.DrawLayer.WALLS);
		}
		if (cachedRenderer.matches(gfx)) {
			return cachedRenderer;
		}
		// Not yet stored in the renderer
		PolygonUtil.drawPaths(cachedRenderer, getOutline());
		return cachedRenderer;
	}


	@Override
	public boolean allowsZero(int with) {
		return false;
	}


	@Override
	public SortedItemIndex getItemIndex() {
		return doors;
	}

	public SortedItemIndex getDoors() {
		return doors;
	}


	/**
	 * A two-point path, as the zero-length case produces, is cached as is; any other outline has
	 * every door's path subtracted from it.
	 */
	public Paths getOutline() {
		if (cachedOutline != null) {
			return cachedOutline;
		}
		// The small growth makes the outline overlap slightly at every side.
		Path outline = buildOutline(0.001);
		if (outline.size() == 2) {
			cachedOutline = new Paths();
			cachedOutline.add(outline);
		} else {
			// cut the door openings out of the wall outline
			Clipper builder = new DefaultClipper(0);
			builder.addPath(outline, Clipper.PolyType.SUBJECT, true);
			for (Door door : doors.items()) {
				builder.addPath(door.getGeometry(null, null).getPath(), Clipper.PolyType.CLIP, true);
			}
			cachedOutline = PolygonUtil.emptyDifference(builder);
		}
		return cachedOutline;
	}


	/**
	 * Subtracts diff from every door offset.
	 */
	public void shiftDoors(double diff) {
		for (Door door : doors.items()) {
			door.setOffset(door.getOffset() - diff);
		}
	}


	/**
	 * With wall length L, sux and suy are the unit direction scaled to addSize, so each corner
	 * moves addSize along the wall and addSize across it; a 300 by 12 horizontal wall with addSize
	 * 0.001 spans x from -0.001 to 300.001 and y from -6.001 to 6.001.
	 */
	public Path buildOutline(double addSize) {
		double wallLength = length();
		if (wallLength == 0) {
			// a zero length wall only spans its thickness
			Path outline = new Path(2);
			outline.add(PolygonUtil.toPoint(getOffsetX() + owner.getOffsetX(), owner.getOffsetY() + getOffsetY() - thickness / 2));
			outline.add(PolygonUtil.toPoint(getOffsetX() + owner.getOffsetX(), owner.getOffsetY() + getOffsetY() + thickness / 2));
			return outline;
		
		}
		
		// outline grown by addSize on every side
		Path outline = new Path(4);
		double sux = addSize * sizeX / wallLength;
		double suy = addSize * sizeY / wallLength;
		// Same length-to-thickness ratio as in updateCorners, giving a normal scaled to the
		// thickness.
		double faceWallLength = wallLength / thickness;
		double faceX = sizeY / faceWallLength;
		double faceY = -sizeX / faceWallLength;
		double oxt = owner.getOffsetX() + originX + faceX / 2;
		double oyt = owner.getOffsetY() + originY + faceY / 2;
	
		outline.add(PolygonUtil.toPoint(oxt - sux + suy, oyt - suy - sux));
		outline.add(PolygonUtil.toPoint(oxt + sizeX + sux + suy, oyt + sizeY + suy - sux));
		// Go to the other side of the wall
		oxt -= faceX;
		oyt -= faceY;
		oxt += sizeX;
		oyt += sizeY;
		outline.add(PolygonUtil.toPoint(oxt + sux - suy, oyt + suy + sux));
		outline.add(PolygonUtil.toPoint(oxt - sizeX - sux - suy, oyt - sizeY - suy + sux));
		PolygonUtil.removeOutOfRange(outline);
		return outline;
	}


	/**
	 * Tests against cornerCoords, so the corners must have been computed by updateCorners first.
	 */
	public boolean containsPoint(double totalX, double totalY) {
		return GeometryUtils.isInsidePolyline(cornerCoords, totalX, totalY);
	}


}
