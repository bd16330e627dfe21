/*
 * Moves one end of a dimension along a line that is fixed when the mover is built. The line runs
 * from corner 3's (x, y) to its (right, bottom). attach captures the room's current edge offsets
 * in a new EdgeIntersections, so it must run before dragTo. Each dragTo then projects the pointer
 * onto the line and hands the projected point to the WallSegment's onPointer.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.attach.Connector;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.BoundingBox;

public class SegmentMover extends Connector {

	/**
	 * A single static Position shared by every mover; each projection overwrites it before its x
	 * and y are read.
	 */
	private static final Position origin = new Position(0, 0);
	private WallSegment.EdgeIntersections intersections;
	private final WallSegment edge;
	/**
	 * Snapshot of the line's ends, taken in the constructor and never refreshed while dragging.
	 */
	private final double sourceX, sourceY, targetX, targetY;

	public SegmentMover(WallSegment edge, Dimension dimension) {
		this.edge = edge;
		this.sourceX = dimension.getX(3);
		this.sourceY = dimension.getY(3);
		this.targetX = dimension.getRight(3);
		this.targetY = dimension.getBottom(3);
	}

	@Override
	public Position dragTo(double x, double y, BoundingBox area) {
		GeometryUtils.projectPoint(x, y, sourceX, sourceY, targetX, targetY, false, origin);
		edge.onPointer(intersections, origin.x, origin.y);
		// The edge itself absorbs the move, so no snapped position is returned.
		return null;
	}

	@Override
	public Connector attach(Model model, MoveHistory history, Preferences preferences) {
		intersections = new WallSegment.EdgeIntersections(edge);
		return this;
	}

	@Override
	public boolean handleEvent(SnapTarget target, Model model, Level level) {
		return false;
	}

	@Override
	public double[] getPoints() {
		final double x;
		final double y;
		// Reports points at whichever room endpoint this edge controls: (x0, y0) for the first
		// end, otherwise (x1, y1).
		if (edge.isFirstEnd) {
			x = edge.room.x0;
			y = edge.room.y0;
		} else {
			x = edge.room.x1;
			y = edge.room.y1;
		}
		return getPointsAt(x, y);
	}

	@Override
	public void setFlags(int index, boolean value) {
		// NOP
	}

	@Override
	public void applyLayout(Level level) {
		// NOP
	}
}
