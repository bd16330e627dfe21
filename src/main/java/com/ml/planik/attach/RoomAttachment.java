/*
 * Drags a wall with snapping and, after the drop, moves it into the room under its centre. attach
 * must run first: it records the wall in the move history and builds the PositionFinder whose
 * handles are the wall's corners, which dragTo and setFlags then use. The pointer and the reported
 * anchor point differ from the wall origin by a fixed offset taken at construction.
 */
package com.ml.planik.attach;

import com.ml.planik.command.Preferences;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.BoundingBox;

import java.util.Collections;
import java.util.Set;

/**
 * Connector that moves a wall and moves it into the room it is dropped in.
 */
public final class RoomAttachment extends Connector {
	private final Wall piece;
	private PositionFinder<Void> pathHandle;
	private final double offsetX, offsetY;

	RoomAttachment(Wall wall, WallPiece anchor) {
		this.piece = wall;
		// offset of the wall origin to the anchor
		this.offsetX = anchor != null ? wall.originX - anchor.width : 0;
		this.offsetY = anchor != null ? wall.originY - anchor.height : 0;
	}

	private static PositionFinder<Void> createHandle(final Wall piece, Snapper all) {
		return new PositionFinder<Void>(null, all) {
			@Override
			protected void moveTo(Void item, double dx, double dy) {
				piece.onPointer(item, dx, dy);
			}

			@Override
			public int handleCount() {
				// There is one snap handle per wall corner, each given relative to the wall
				// origin.
				return piece.corners.length;
			}

			@Override
			public double handleOffsetX(int index) {
				return piece.corners[index].getX() - piece.originX;
			}

			@Override
			public double handleOffsetY(int index) {
				return piece.corners[index].getY() - piece.originY;
			}
		};
	}

	@Override
	public void applyLayout(Level level) {
		snapIntoRoom(piece, level, Collections.<Room> emptySet());
	}

	public static void snapIntoRoom(Wall piece, Level level, Set<Room> exclude) {
		// locate the room inside which the wall landed
		double x = piece.originX + piece.getOwner().getOffsetX() + piece.getSizeX() / 2;
		double y = piece.originY + piece.getOwner().getOffsetY() + piece.getSizeY() / 2;
		for (Room r : level.rooms) {
			if (!exclude.contains(r) && r != piece.getOwner() &&
					r.getBounds(level.building, level).containsXY(x, y) && r.isInside(x, y)) {
				r.walls.add(piece);
				// Removal must use the old owner, so it comes before setOwner.
				piece.getOwner().walls.remove(piece);
				piece.setOwner(r);
				break;
			}
		}
	}

	@Override
	public Connector attach(Model model, MoveHistory previous, Preferences prefs) {
		previous.record(piece, piece);
		previous.record(piece);
		// With the model disabled, no snapper is passed to the finder.
		pathHandle = createHandle(piece, model.isEnabled() ? PathVisitors.allExceptWindowVisitor(model.getCurrentLevel(), piece) : null);
		return this;
	}

	@Override
	public double[] getPoints() {
		return getPointsAt(piece.originX - offsetX, piece.originY - offsetY);
	}

	@Override
	public Position dragTo(double x, double y, BoundingBox clipArea) {
		return pathHandle.findPositionAt(offsetX + x, y + offsetY, clipArea);
	}

	@Override
	public void setFlags(int iterationLimit, boolean enabled) {
		pathHandle.maxIterations = iterationLimit;
		pathHandle.enabled = enabled;
	}

	@Override
	public boolean handleEvent(SnapTarget snap, Model model, Level level) {
		// Passes the minimum Y of the wall's bounds to the inherited overload.
		return handleEvent(piece.getBounds(model, level).getMinY(), snap, model, level);
	}
}
