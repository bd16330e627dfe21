/*
 * Drags a door or window line and, when the pointer is near a wall segment, pins both of its end
 * handles onto that wall. begin saves the handle positions and builds a WallSnapper for the level
 * plus a fallback PositionFinder. Each resolvePosition call picks the nearest eligible segment and
 * chooses the snap candidates around the pointer. It projects those candidates onto the segment's
 * companion segments and drags the handles there. With no usable segment, it restores the saved
 * positions and falls back to ordinary snapping. selectedIndex records whether the previous call
 * was pinned.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.OutlineBuilder;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Door;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.view.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Snap and fix both points of the door/window to a segment.
 */
public final class DoorPairAnchor implements AnchorStrategy {
	private final Line door;
	private PositionFinder<Line.Point> pairHandle;
	private ResizableFurniture.Handle startHandle;
	private ResizableFurniture.Handle endHandle;
	// snapping on wall
	private WallSnapper layout;
	private double[] coords;
	private int selectedIndex;
	/**
	 * Holds only this line, for passing to crossesWall.
	 */
	private final List<Line> doors;

	public DoorPairAnchor(Line logic) {
		this.door = logic;
		doors = new ArrayList<>(1);
		doors.add(logic);
	}


	private boolean withinReach(double p1x, double p1y, double p2x, double p2y) {
		if (!this.door.isLimited()) {
			return true;
		}
		// Unlimited lines always pass. Otherwise the reach must equal the squared distance between
		// the points, within isNearZero tolerance.
		return GeometryUtils.isNearZero(this.door.getReach() - GeometryUtils.squaredLength(p2x - p1x, p2y - p1y));
	}

	private boolean allowsOpening(OutlineBuilder.Segment seg) {
		if (door.isSwingable()) {
			// Only swingable doors are checked against the segment direction; all other lines
			// accept any segment.
			return door.isFreeAt(seg.getDeltaX(), seg.getDeltaY());
		}
		return true;
	}

	private static Snapper createVisitor(final WallSnapper layout) {
		return new Snapper() {
			@Override
			public void onSegment(SegmentVisitor v) {
				for (Segment s : layout.attachedPoints) {
					v.visit(s);
				}
			}

			@Override
			public void onVertex(VertexVisitor v) {
				for (Snapper.Corner c : layout.endpoints) {
					v.visit(c);
				}
			}
		};
	}


	@Override
	public void begin(Model model, Level level, double mouseX, double mouseY) {
		// snap & drag the point to closest wall/object
		coords = new double[4];
		double[] initialHandles = new double[4];
		for (int i = 0; i < 2; i++) {
			double[] handle = door.getHandlePosition(i);
			// Each handle is shifted by the pointer's distance from the local position. For
			// example, handle (100, 0), local (50, 0) and pointer (60, 5) give (110, 5).
			initialHandles[i * 2] = handle[0] + (mouseX - door.getLocalX());
			initialHandles[i * 2 + 1] = handle[1] + (mouseY - door.getLocalY());
			// Unshifted copies, used to restore the line when it leaves a wall.
			coords[i * 2] = handle[0];
			coords[i * 2 + 1] = handle[1];
		}
		selectedIndex = -1;
		startHandle = door.newHandle(0);
		endHandle = door.newHandle(1);
		layout = new WallSnapper(model, level, door);
		Snapper all = model.isEnabled() ? createVisitor(layout) : null;
		pairHandle = createHandle(mouseX, mouseY, door, all, initialHandles);
	}

	private static PositionFinder<Line.Point> createHandle(double mouseX, double mouseY,
	                                                       final Line door, Snapper all, final double[] initialHandles) {
		return new PositionFinder<Line.Point>(new Line.Point(mouseX, mouseY, door), all) {
			@Override
			protected void moveTo(Line.Point item, double dx, double dy) {
				door.movePointTo(item, dx, dy);
			}

			@Override
			public int handleCount() {
				return 2;
			}

			@Override
			public double handleOffsetY(int index) {
				return initialHandles[index * 2 + 1];
			}

			@Override
			public double handleOffsetX(int index) {
				return initialHandles[index * 2];
			}
		};
	}

	@Override
	public void applyLayout(Level level) {
	}

	private static final Position origin = new Position(0, 0);
	private static final double[] scratch = new double[2];

	@Override
	public Position resolvePosition(double x, double y, Level level, Model model, BoundingBox clipArea) {
		// find the visited segment "under" the mouse cursor
		OutlineBuilder.Segment visited = null;
		// Only segments closer than snapDistance count, and the strict comparison keeps the
		// earlier segment on ties.
		double curDistance = Model.snapDistance; // closest hit within the snap distance
		double viewportDistance = 0;
		for (OutlineBuilder.Segment seg : layout.allPoints) {
			if (seg.others == null) {
				continue;
			}
			if (!clipArea.intersectsRect(seg.getX1(), seg.getY1(), seg.getX2(), seg.getY2())) {
				continue;
			}
			if (!allowsOpening(seg)) {
				continue;
			}
			if (GeometryUtils.hitsLine(
					x,
					y,
					seg.getX1(),
					seg.getY1(),
					seg.getX2(),
					seg.getY2(),
					true,
					origin) && origin.angle < curDistance) {
				// origin.angle holds the hit distance and origin.scale the position along the
				// segment; that position is later compared against candidate distances.
				curDistance = origin.angle;
				viewportDistance = origin.scale;
				visited = seg;
			}
		}
		// reset to orginal position
		if (selectedIndex != -1 && visited == null) {
			// Restores the saved positions only when the previous call was pinned.
			startHandle.dragTo(null, coords[0], coords[1]);
			endHandle.dragTo(null, coords[2], coords[3]);
		}
		// drag the 2 points when the door/window is snapped on an object
		if (visited != null) {
			// locate the 2 closest points around the mouse
			WallSnapper.SnapCandidate first = null, second = null;
			if (visited.kind != OutlineBuilder.Segment.SegmentKind.DOOR) {
				for (WallSnapper.SnapCandidate candidate : layout.getSnaps(visited)) {
					// find the 2 first intersection points around the selected mouse point on the segment visited
					if (candidate.distance >= viewportDistance) {
						second = candidate;
						break;
					}
					first = candidate;
				}
			}
			// Square of half the default door height, passed to crossesWall.
			double halfDoorSize = Math.pow(Door.Type.DOOR.defaultHeight / 2, 2);
			// use the first of the other segments with no wall crossing between the two points
			double startX = 0, startY = 0, endX = 0, endY = 0;
			for (int p = 0; p < visited.others.size(); p++) {
				OutlineBuilder.Segment isect = visited.others.get(p);
				// Without a candidate on a side, the companion segment's own endpoint is used.
				if (first == null) {
					OutlineBuilder.Vertex destination = isect.startVertex;
					startX = isect.getX1();
					startY = isect.getY1();
				} else {
					first.projectOnto(isect, p, scratch);
					startX = scratch[0];
					startY = scratch[1];
				}
				if (second == null) {
					OutlineBuilder.Vertex destination = isect.endVertex;
					endX = isect.getX2();
					endY = isect.getY2();
				} else {
					second.projectOnto(isect, p, scratch);
					endX = scratch[0];
					endY = scratch[1];
				}
				// Stops at the first companion segment with no wall between the points. If every
				// one crosses, the points from the last one remain.
				if (!WallSnapper.crossesWall(startX, startY, endX, endY, level, halfDoorSize, doors)) {
					// found the 1st segment with no obstacle between the points
					break;
				}
			}
			if (withinReach(startX, startY, endX, endY)) {
				this.startHandle.dragTo(null, startX, startY);
				this.endHandle.dragTo(null, endX, endY);
			} else {
				// A pair that is out of reach counts as no hit, so the fallback finder is used
				// below.
				visited = null;
			}
		}
		selectedIndex = visited == null ? -1 : visited.index;
		if (selectedIndex != -1) {
			// Returns null when pinned, because the handles were moved directly.
			return null;
		}
		return pairHandle.findPositionAt(x, y, clipArea);
	}
}
