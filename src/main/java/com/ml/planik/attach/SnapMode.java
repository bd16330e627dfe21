package com.ml.planik.attach;

import com.ml.planik.command.Preferences;
import com.ml.planik.command.attach.RoomPositioner;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.SegmentMover;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.dimension.WallSegment;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.BoundingBox;

import java.util.Collections;

/**
 * How a snap target is connected: the factory of this package's connectors. Elements build their connector through
 * the mode they are given ({@link SnapTarget#connect}); with {@link #PROBE} only whether one is made (non-null) counts.
 */
public final class SnapMode {
	/** Asks only whether a connection can be made. */
	public static final SnapMode PROBE = new SnapMode("PROBE");
	public static final SnapMode DEFAULT = new SnapMode("DEFAULT");
	/** Connectors for the editor's drag actions. */
	public static final SnapMode PlanActions = new SnapMode("PlanActions");
	/** Connectors for handles dragged by a typed value (door sashes). */
	public static final SnapMode Handles = new SnapMode("Handles");

	/** Connects and moves nothing. */
	public static final Connector NONE = new Fixed();

	/** A connector that connects and snaps nothing; subclasses say what a drag moves and where they stand. */
	private static class Fixed extends Connector {
		@Override
		public Connector attach(Model model, MoveHistory history, Preferences preferences) {
			return this;
		}

		@Override
		public Position dragTo(double x, double y, BoundingBox bounds) {
			return null;
		}

		@Override
		public void setFlags(int iterationLimit, boolean enabled) {
		}

		@Override
		public boolean handleEvent(SnapTarget target, Model model, Level level) {
			return false;
		}

		@Override
		public double[] getPoints() {
			return null;
		}
	}

	private final String name;

	private SnapMode(String name) {
		this.name = name;
	}

	/** Moves one wall of a room, its neighbours following. */
	public Connector forWall(Wall2 wall) {
		return new RoomTool(wall, null, null);
	}

	/** Moves one wall of a room so that the dimension's line meets it at the wall piece. */
	public Connector forWall(Wall2 wall, Dimension dimension, WallPiece piece) {
		return new RoomTool(wall, dimension, piece);
	}

	/** Moves a free-standing wall, re-parenting it to the room it lands in. */
	public Connector create(Wall wall, WallPiece anchor) {
		return new RoomAttachment(wall, anchor);
	}

	/** Resizes a free-standing wall by one side (0 and 2 thickness, 1 and 3 length) along (dx, dy). */
	public Connector create(Wall wall, double dx, double dy, int side, Dimension dimension, WallPiece piece) {
		return new LineAnchor(wall, dx, dy, side, dimension, piece);
	}

	/** Drags one corner of a free-standing wall, the opposite corner of its face staying put. */
	public Connector create(final Wall wall, final Wall.Corner corner) {
		return new PlanPreview<Wall.Corner, Wall.Point>(corner, corner.getPoint(), corner.getX(), corner.getY(),
				Collections.<Connector.ConnectorListener> emptyList()) {
			@Override
			protected Snapper createTester(Model model, Level level) {
				return model.isEnabled() ? PathVisitors.rayCastVisitor(level, wall, corner.getPoint()) : null;
			}
		};
	}

	/**
	 * Moves a whole room by its origin (getOffsetX, getOffsetY), snapping its corners; the anchor piece does not change the
	 * drag. The room stops short of the level's other rooms (see {@link RoomPositioner}), so that a drop onto one is
	 * left to the caller (cut, merged or refused) until it sets the connector active.
	 */
	public Connector forRoom(final Room room, WallPiece anchor) {
		return new PlanPreview<Room, Void>(room, null, room.getOffsetX(), room.getOffsetY(),
				Collections.singletonList(new Connector.ConnectorListener(room))) {
			@Override
			protected Snapper createTester(Model model, Level level) {
				return model.isEnabled() ? PathVisitors.visibleEdgesVisitor(room, model, level) : null;
			}

			@Override
			protected int getCount() {
				return room.corners.size();
			}

			@Override
			protected double getOffset(int index) {
				return room.corners.get(index).posX - room.getOffsetX();
			}

			@Override
			protected double getLimit(int index) {
				return room.corners.get(index).posY - room.getOffsetY();
			}

			@Override
			protected boolean isReady(Model model) {
				return !painter.done && RoomPositioner.overlapsOthers(room, room.getPlan());
			}

			@Override
			public void setFlags(int iterationLimit, boolean enabled) {
				painter.maxIterations = iterationLimit;
				painter.enabled = enabled;
			}

			@Override
			public void setActive(boolean active) {
				painter.done = active;
			}
		};
	}

	/** Moves a room corner, the two walls at it following. */
	public Connector forCorner(final Corner corner) {
		return new PlanPreview<Corner, Void>(corner, null, corner.posX, corner.posY,
				Collections.singletonList(new Connector.ConnectorListener(corner.start.getFloor()))) {
			@Override
			protected Snapper createTester(Model model, Level level) {
				return model.isEnabled() ? PathVisitors.wallEndpointsVisitor(corner.end, model, level) : null;
			}
		};
	}

	/**
	 * Moves a door or window along its wall, starting at (x, y). The door centres on the point it is moved to
	 * (Door.onPointer); with a piece measured, (x, y) is the door's end there, and the drag moves that end: the point
	 * the door is moved to is shifted from it to the door's centre, and the door snaps to nothing (a typed value is kept).
	 */
	public PlanPreview<Door, Void> createPreview(final Door door, double x, double y, Dimension dimension,
			final WallPiece piece) {
		final double dx = piece == null ? 0 : (door.sides[0].getX() + door.sides[1].getX()) / 2 - x;
		final double dy = piece == null ? 0 : (door.sides[0].getY() + door.sides[1].getY()) / 2 - y;
		return new PlanPreview<Door, Void>(door, null, x + dx, y + dy, Collections.<Connector.ConnectorListener> emptyList()) {
			@Override
			public Connector attach(Model model, MoveHistory history, Preferences preferences) {
				// each step then has the dimensions measuring to the door take their points anew
				history.record(door);
				return super.attach(model, history, preferences);
			}

			@Override
			protected Snapper createTester(Model model, Level level) {
				return model.isEnabled() && piece == null ? PathVisitors.roomBoundsVisitor(door) : null;
			}

			@Override
			public Position dragTo(double px, double py, BoundingBox bounds) {
				return super.dragTo(px + dx, py + dy, bounds);
			}

			@Override
			public double[] getTarget() {
				final double[] at = super.getTarget();
				return getPointsAt(at[0] - dx, at[1] - dy);
			}
		};
	}

	/** Moves one sash (end) of a door along its wall; the dimension and piece measured do not change it. */
	public PlanPreview<Door.Sash, Connector.Drag> createPreview(final Door.Sash sash, Dimension dimension,
			WallPiece piece) {
		final Door door = sash.getDoor();
		return new PlanPreview<Door.Sash, Connector.Drag>(sash, new Connector.Drag(door.getWall()), sash.getInnerX(),
				sash.getInnerY(), Collections.<Connector.ConnectorListener> emptyList()) {
			@Override
			public Connector attach(Model model, MoveHistory history, Preferences preferences) {
				history.record(door);
				return super.attach(model, history, preferences);
			}

			@Override
			protected Snapper createTester(Model model, Level level) {
				return model.isEnabled() ? PathVisitors.roomBoundsVisitor(door) : null;
			}
		};
	}

	public Connector forSash(Door.Sash sash) {
		return createPreview(sash, null, null);
	}

	/** Moves the end of a wall segment along the dimension's line. */
	public Connector createConnector(WallSegment edge, Dimension dimension) {
		return new SegmentMover(edge, dimension);
	}

	// The names below are the ones the elements' connect methods use; each hands on to the factory above.

	public Connector resolve(Wall wall, double dx, double dy, int side, Dimension dimension, WallPiece piece) {
		return create(wall, dx, dy, side, dimension, piece);
	}

	public Connector resolve(Wall wall, WallPiece anchor) {
		return create(wall, anchor);
	}

	public Connector forShape(Wall2 wall, Dimension dimension, WallPiece piece) {
		return forWall(wall, dimension, piece);
	}

	public Connector fromWall(Wall2 wall) {
		return forWall(wall);
	}

	public Connector fromWall(Wall2 wall, Dimension dimension, WallPiece piece) {
		return forWall(wall, dimension, piece);
	}

	public Connector connectToWall(Wall2 wall) {
		return forWall(wall);
	}

	public Connector connectToRoom(Room room, WallPiece anchor) {
		return forRoom(room, anchor);
	}

	public Connector forDoor(Door door, double x, double y, Dimension dimension, WallPiece piece) {
		return createPreview(door, x, y, dimension, piece);
	}

	public Connector forSashDimension(Door.Sash sash, Dimension dimension, WallPiece piece) {
		return createPreview(sash, dimension, piece);
	}

	/** Moves one sash of a door to a typed position along its wall ({x, 0}, as the door's constraint gives it). */
	public Connector handleFor(final Door.Sash sash) {
		return new Fixed() {
			@Override
			public Position dragTo(double x, double y, BoundingBox bounds) {
				sash.dragTo(Math.max(0, Math.min(x, sash.getPlanPart().getLength())), y);
				return null;
			}

			@Override
			public double[] getPoints() {
				return getPointsAt(sash.getOpenPosition(), 0);
			}
		};
	}

	@Override
	public String toString() {
		return name;
	}
}
