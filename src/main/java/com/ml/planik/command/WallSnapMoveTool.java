/*
 * Moves a door along the plan's walls: either a new door of a given type or an existing door
 * grabbed at an anchor. A new door starts on a PreviewHost, a wall-like part that is not in the
 * plan. On each drag, WallFinder picks the nearest wall, the door is moved into that wall's index,
 * and findSlideRange checks the free gap under the pointer. If the gap fits the door, the door
 * snaps through a PlanPreview; if it is wider than 10, the door shrinks into it; otherwise the
 * door goes back to its previous wall at its old width. onPress must run first.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.Filter;
import com.ml.planik.GeometryUtils;
import com.ml.planik.SortedItemIndex;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.PlanPreview;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.model.Vector;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class WallSnapMoveTool extends BaseInteractiveAction {
	private final double anchorY;
	private double pieceDepth;
	private PreviewHost previewHost;
	private Door movingPiece;
	private PlanPreview planPreview;
	private final double anchorX;
	private final Door.Type doorType;
	private Connector.MoveHistory moveRecord;
	private final WallFinder wallFinder = new WallFinder();
	/**
	 * Shared with WallFinder.matches, which projects it onto each wall; onDragEnd updates it
	 * before searching.
	 */
	private final Position cursorPoint = new Position(0, 0);
	/**
	 * makePoint reuses this array, so a range stays valid only until the next call.
	 */
	private final double[] tmpPoint = new double[2];

	// Holds the piece while it is not attached to any wall of the plan.
	private static final class PreviewHost implements PlanPart {
		/**
		 * Same length as getLength, 250.
		 */
		private final Vector direction = new Vector(0, 1, 250);
		private final Position position = new Position(0, 0);
		private final SortedItemIndex itemIndex;

		private PreviewHost(Level level) {
			itemIndex = new SortedItemIndex(level);
		}

		@Override
		public Position offsetPoint(Position point, boolean clamp) {
			return new Position(point.x - position.x, position.y);
		}

		@Override
		public void pointAlong(double x, Position target) {
			target.x = x;
			target.y = 0;
		}

		@Override
		public Position getPoint() {
			return position;
		}

		@Override
		public double getEndY() {
			// The end y lies one door width past the start while the host holds a door, and at the
			// start when it is empty.
			return position.y + (itemIndex.isEmpty() ? 0 : itemIndex.items().get(0).getWidth());
		}

		@Override
		public double getThickness() {
			return 20;
		}

		@Override
		public double getLength() {
			return 250;
		}

		@Override
		public boolean isFixed() {
			return false;
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public void markDirty() {
		}

		@Override
		public void clearCache() {
		}

		@Override
		public Vector getDirection() {
			return direction;
		}

		@Override
		public double getStartX() {
			return position.x;
		}

		@Override
		public double getStartY() {
			return position.y;
		}

		@Override
		public double getEndX() {
			return position.x;
		}

		@Override
		public SortedItemIndex getItemIndex() {
			return itemIndex;
		}

		@Override
		public boolean isActive() {
			// A preview host is not part of the plan.
			return false;
		}
	}

	public WallSnapMoveTool(Door.Type type) {
		doorType = type;
		anchorX = 0;
		anchorY = 0;
	}

	/**
	 * The anchor is handed to the preview on press; a door built from a type uses (0,0).
	 */
	public WallSnapMoveTool(Door door, Position anchor) {
		movingPiece = door;
		doorType = null;
		anchorX = anchor.x;
		anchorY = anchor.y;
	}

	private double[] makePoint(double first, double second) {
		tmpPoint[0] = first;
		tmpPoint[1] = second;
		return tmpPoint;
	}

	// Returns the free gap {start, length} on the wall around the given fraction of its width, or null.
	private double[] findSlideRange(PlanPart wall, double position) {
		// The fraction becomes a distance along the wall, so 0.5 on a 400-long wall is 200.
		position *= wall.getLength();
		double start = 0;
		for (Door door : wall.getItemIndex().items()) {
			// The moving door is skipped, so its own space counts as free.
			if (door == movingPiece)
				continue;
			// The first other door whose offset is at or past the point closes the gap, which
			// starts at the previous door's right side. A point before that start gives null.
			if (position <= door.getOffset()) {
				return position >= start ? makePoint(start, door.getOffset() - start) : null;
			}
			start = door.getRight();
		}

		// Past the last door, the gap runs to the wall end. With one door spanning 150 to 250 and
		// a point at 300 on a 400 wall, start becomes 250 and the result is {250, 150}.
		return position > start ? makePoint(start, wall.getLength() - start) : null;
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
		// A door built from a type that is no longer on the host becomes the controller's target;
		// otherwise the host's index is cleared.
		if (doorType != null && movingPiece.getWall() != previewHost) {
			controller.applyTarget(HitResult.forDoor(movingPiece, 0), false);
		} else {
			previewHost.getItemIndex().clear();
			view.refresh(true);
		}
		return true;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view,
			HitResult[] hits) {
		previewHost = new PreviewHost(level);

		if (doorType != null) {
			// A new door needs rooms; with none a message is shown and the press returns true.
			if (level.getRoomCount() == 0) {
				controller.showMessage(R.string.door_move_norooms, false);
				return true;
			}
			// The new door is made on the host at offset 0 and added to the host's index, so it
			// has a wall from the start.
			movingPiece = Door.create(doorType, previewHost, 0, controller.document);
			previewHost.getItemIndex().add(movingPiece, previewHost);
			view.selectWithRefresh(movingPiece, true);
		}

		// Keeps the door's full width, so a shrink can be undone when a wide enough gap appears.
		pieceDepth = movingPiece.getWidth();
		moveRecord = new Connector.MoveHistory();
		planPreview = (PlanPreview) SnapMode.PlanActions.createPreview(movingPiece, anchorX, anchorY, null, null);
		planPreview.attach(model, moveRecord, controller.document);
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int x0, int y0) {
		cursorPoint.x = x;
		cursorPoint.y = y;

		PlanPart currentWall = movingPiece.getWall();
		wallFinder.search(x, y, level.getWallObserver());
		Position hit = wallFinder.nearestPoint;
		// With no nearest wall, the drag leaves the door where it is.
		if (hit == null) {
			return false;
		}

		double previousWidth = movingPiece.getWidth();
		// The door moves into the nearest wall's index first, so findSlideRange and the preview
		// see it there; it moves back below if the move does not hold.
		currentWall.getItemIndex().moveTo(movingPiece, wallFinder.nearest, true);
		currentWall.markDirty();
		if (wallFinder.nearest != currentWall) {
			view.setHighlight(movingPiece, true);
		}

		boolean snap = false;

		boolean wallChanged;
		double[] range = findSlideRange(wallFinder.nearest, hit.scale);
		if (range == null) {
			wallChanged = false;
			snap = false;
		} else {
			// A gap at least the full width restores that width and lets the preview snap, so a 90
			// door in a 150 gap snaps.
			if (range[1] >= pieceDepth) {
				movingPiece.setWidth(pieceDepth);
				snap = true;
				wallChanged = false;
			} else {
				// Gaps of 10 or less are rejected. A 60 gap at start s shrinks a 90 door to
				// 59.9998 at offset s+0.0001.
				if (range[1] > 10) {
					// shrink the piece to fit the gap, leaving a tiny margin
					movingPiece.setWidth(range[1] - 0.0002);
					movingPiece.setOffset(range[0] + 0.0001);
					wallChanged = true;
				} else {
					wallChanged = false;
					snap = false;
				}
			}
		}

		if (snap) {
			Position snapped = planPreview.dragTo(cursorPoint.x, cursorPoint.y, view.bounds);
			view.setOverlay(snapped);
			// The move holds only when the preview found a position.
			wallChanged = snapped != null;
		}

		if (!wallChanged) {
			// revert to the previous wall
			movingPiece.setWidth(previousWidth);
			wallFinder.nearest.getItemIndex().moveTo(movingPiece, currentWall, true);
			// On the host, the point follows the cursor, shifted 10 in x and half the door width
			// in y.
			if (currentWall == previewHost) {
				previewHost.getPoint().setXY(x - 10, y - movingPiece.getWidth() / 2);
			}
		}

		// The move is recorded, and the wall the door ends on is marked dirty.
		moveRecord.record(model, level);
		movingPiece.getWall().markDirty();
		view.refresh(false);
		return false;
	}

	/**
	 * Scans the walls the level's observer offers and keeps the one with the lowest distance
	 * score; matches always returns false, so it only collects.
	 */
	private class WallFinder extends Filter<PlanPart> {
		private double startX;
		private PlanPart nearest;
		private Position nearestPoint;
		private double startY;

		private void search(double x, double y, Filter.Listener<PlanPart> listener) {
			startX = x;
			startY = y;
			nearest = null;
			nearestPoint = null;
			listener.accept(this);
		}

		@Override
		public boolean matches(PlanPart wall) {
			Position hit = wall.offsetPoint(cursorPoint, false);
			if (hit == null) {
				return false;
			}

			// The projected point's angle field serves as its distance score and is overwritten
			// with the final score for later comparisons.
			double distance = hit.angle;
			if (hit.scale < 0.01 || hit.scale > 0.99) {
				// near a wall end: measure from the center the piece would have there
				double t = movingPiece.getWidth() / wall.getLength() / 2;
				if (hit.scale > 0.5) {
					t = 1 - t;
				}

				double centerX = wall.getStartX() * (1 - t) + wall.getEndX() * t;
				double centerY = wall.getStartY() * (1 - t) + wall.getEndY() * t;
				double centerDistance = GeometryUtils.squaredDistance(startX, startY, centerX, centerY);
				// The larger of the projected score and the squared distance to that center is
				// kept, so a wall end wins only when the door's center there is also close.
				distance = Math.max(distance, centerDistance);
			}

			if (nearestPoint == null || distance < nearestPoint.angle) {
				nearest = wall;
				nearestPoint = hit;
				hit.angle = distance;
			}
			return false;
		}
	}
}
