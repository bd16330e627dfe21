/*
 * Resizes a wall while one of its four sides is dragged. The constructor turns the side index into
 * a drag axis, a start point in absolute coordinates and a scale. dragTo projects the pointer onto
 * that axis and writes the new thickness (sides 0 and 2) or length (sides 1 and 3) back to the
 * wall. getPoints reports where the anchor's first dimension segment crosses the dragged side. The
 * wall keeps coordinates relative to its owner, so the owner's offset is added when reading and
 * subtracted when writing.
 */
package com.ml.planik.attach;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Wall;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.BoundingBox;

/**
 * Connector that resizes a wall by dragging one of its sides.
 */
public final class LineAnchor extends Connector {
	private final Wall piece;
	private final int side;
	private final boolean fixedLength;
	/**
	 * Drag axis: for sides 0 and 2 it is the wall direction turned a quarter turn, and for sides 1
	 * and 3 it is the wall direction itself. Its length is the reference that drag distances are
	 * divided by.
	 */
	private final double dx, dy;
	/**
	 * Fraction of the projected distance by which the wall origin moves along the axis. 0.5 keeps
	 * the centre line midway in the new thickness, 0 keeps the origin fixed, and -1 moves the
	 * origin back so the far end stays put.
	 */
	private final double scale;
	private final double startX, startY;
	private final WallPiece anchorPoint;
	private final double spanX, spanY;
	// temporary
	private static final Position hitPoint = new Position(0, 0);
	/**
	 * Shared by every instance; getPoints returns this array, so its contents change on the next
	 * call from any instance.
	 */
	private static final double[] scratch = new double[2];

	LineAnchor(Wall wall, double dx, double dy, int side, Dimension anchor, WallPiece selected) {
		this.piece = wall;
		this.anchorPoint = selected;

		this.fixedLength = side == 0 || side == 2;
		this.side = side;
		switch (side) {
		case 0:
			this.dx = dy;
			this.dy = -dx;
			this.scale = 0.5;
			this.startX = wall.corners[side + 3].getX();
			this.startY = wall.corners[side + 3].getY();
			break;
		case 2:
			this.dx = -dy;
			this.dy = dx;
			this.scale = 0.5;
			this.startX = wall.corners[side - 2].getX();
			this.startY = wall.corners[side - 2].getY();
			break;
		case 1:
			this.dx = dx;
			this.dy = dy;
			this.scale = 0;
			this.startX = wall.originX + wall.getOwner().getOffsetX();
			this.startY = wall.originY + wall.getOwner().getOffsetY();
			break;
		case 3:
			this.dx = dx;
			this.dy = dy;
			this.scale = -1;
			this.startX = wall.originX + dx + wall.getOwner().getOffsetX();
			this.startY = wall.originY + dy + wall.getOwner().getOffsetY();
			break;
		default:
			throw new IllegalArgumentException();
		}
		// extent of the anchor's first segment
		spanX = anchor.getRight(0) - anchor.getX(0);
		spanY = anchor.getBottom(0) - anchor.getY(0);
	}

	@Override
	public void applyLayout(Level level) {
	}

	@Override
	public boolean handleEvent(SnapTarget target, Model model, Level level) {
		return false;
	}

	@Override
	public Connector attach(Model model, MoveHistory previous, Preferences prefs) {
		previous.record(piece, piece);
		return this;
	}

	@Override
	public double[] getPoints() {
		// Corners are recomputed so they reflect the latest drag. Side k runs from corner k to
		// corner k+1, and side 3 wraps to corner 0.
		piece.updateCorners();
		Wall.Corner start = piece.corners[side];
		Wall.Corner end = piece.corners[side < 3 ? side + 1 : 0];
		GeometryUtils.segmentIntersection(scratch, anchorPoint.originX, anchorPoint.originY, anchorPoint.originX + spanX, anchorPoint.originY + spanY, start.getX(), start.getY(), end.getX(), end.getY(), false, 0);
		return scratch;
	}

	@Override
	public Position dragTo(double x, double y, BoundingBox clipArea) {
		GeometryUtils.hitsLine(x, y, startX, startY, startX + dx, startY + dy, false, hitPoint);
		double len = GeometryUtils.distance(startX, startY, hitPoint.getX(), hitPoint.getY());
		if (fixedLength) {
			// Thickness is clamped to the range 5..200; length drags are not clamped.
			if (len < 5) {
				len = 5;
			}
			if (len > 200) {
				len = 200;
			}
		}
		double originalLen = GeometryUtils.length(dx, dy);
		// Example: with an axis length of 10 and the pointer projected 20 away on side 0, s = 0.5
		// * 20 / 10 = 1. The wall origin then sits 10 along the axis, half of the new thickness of
		// 20.
		double s = scale * len / originalLen;
		if (fixedLength) {
			piece.setThickness(len);
			piece.setPosition(startX + dx * s - piece.getOwner().getOffsetX(), startY + dy * s - piece.getOwner().getOffsetY());
		} else {
			boolean shiftDoors = side == 3;
			double originalFreeLength = piece.getFreeLength();
			// For side 1, s is 0, so the origin stays and only the size scales. For side 3, with
			// an axis length of 100 and a projected length of 150, origin = start - 1.5 * axis and
			// size = 1.5 * axis, so the far end stays fixed.
			piece.setPositionAndSize(startX + dx * s - piece.getOwner().getOffsetX(), startY + dy * s - piece.getOwner().getOffsetY(), dx * len / originalLen, dy * len / originalLen);
			// Only side 3 moves the origin, so only then are the doors shifted, by the difference
			// between the free length before and after the resize.
			if (shiftDoors) {
				/* shift the doors by the change of the free length */
				piece.shiftDoors(originalFreeLength - piece.getFreeLength());
			}
		}
		// No snapped position is reported; the wall has already been updated.
		return null;
	}

	@Override
	public void setFlags(int iterationLimit, boolean enabled) {
	}
}
