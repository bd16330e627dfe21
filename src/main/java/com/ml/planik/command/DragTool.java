/*
 * Drags a wall segment's edge across the plan. Pressing builds a PositionFinder that passes each
 * found position to the segment's onPointer, using a Snapper that lists what the edge may snap to.
 * In layer 0 the Snapper offers horizontal and vertical guide lines through the opposite segment,
 * other dimensions and the edges of rooms whose bounds meet the view; in layer 1 it offers handles
 * of fixed-size foreground furniture, when furniture is included. Its vertex pass offers room and
 * wall corners, door sides and dimension ends. onPress must run before onDragEnd, which uses the
 * finder it sets.
 */
package com.ml.planik.command;

import com.ml.planik.attach.Snapper;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallSegment;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public final class DragTool extends BaseInteractiveAction {
	/**
	 * Set by each onPress and used by the drags after it; null until the first press.
	 */
	private PositionFinder<WallSegment.EdgeIntersections> activeDrag;
	private final WallSegment editor;

	public DragTool(WallSegment segment) {
		editor = segment;
	}

	/**
	 * Returns null when the model is disabled. Otherwise the returned Snapper reads the level's
	 * lists each time it is visited, so it follows the plan as it is during the drag.
	 */
	public static Snapper createDragPreview(WallSegment segment, final Model model, Level level, final BoundingBox bounds,
			final boolean includeFurniture) {
		final WallSegment opposite = segment.getOpposite();
		// Both guide lines pass through the opposite segment's point, one along (1,0) and one
		// along (0,1), so the dragged edge can line up with it on either axis.
		final Snapper.Segment horizSeg = Snapper.createSegment(opposite.getX(), opposite.getY(), 1, 0, true, 2);
		final Snapper.Segment vertSeg = Snapper.createSegment(opposite.getX(), opposite.getY(), 0, 1, true, 2);

		if (!model.isEnabled()) {
			return null;
		}
		return new Snapper() {
			@Override
			public void onSegment(SegmentVisitor visitor) {
				// phase 0: guide lines, dimensions and room edges
				state.setLayer(0);
				visitor.visit(horizSeg);
				visitor.visit(vertSeg);
				for (Dimension dimension : level.dimensions) {
					// A dimension that is the segment's own room is skipped, so the dragged edge
					// is not offered as its own target.
					if (dimension == segment.room) {
						continue;
					}
					visitor.visit(dimension.snapper);
				}

				for (Room room : level.rooms) {
					// Only rooms whose bounds meet the given box are offered, which keeps geometry
					// outside the view out of snapping.
					if (room.getBounds(model, level).intersectsBox(bounds)) {
						for (Wall2 edge : room.edges) {
							visitor.visit(edge);
						}
					}
				}

				// phase 1: furniture
				state.setLayer(1);
				if (includeFurniture) {
					for (Shape shape : level.items.getAll()) {
						// Background and resizable shapes are left out. The others add their
						// handles only when their area meets the box.
						if (!shape.isBackground() && !shape.isResizable()) {
							if (shape.area.intersectsBox(bounds)) {
								shape.addHandlesTo(visitor);
							}
						}
					}
				}
			}

			@Override
			public void onVertex(VertexVisitor visitor) {
				for (Room room : level.rooms) {
					boolean roomVisible = room.getBounds(model, level).intersectsBox(bounds);
					if (roomVisible) {
						for (Corner corner : room.corners) {
							visitor.visit(corner);
						}
					}
					// Walls are tested against the box on their own, so a wall's end points and
					// door sides can be offered even when its room's bounds miss the box.
					for (Wall wall : room.walls) {
						if (wall.getBounds(model, level).intersectsBox(bounds)) {
							for (Wall.Corner endPoint : wall.corners) {
								visitor.visit(endPoint);
							}

							for (Door door : wall.getItemIndex().items()) {
								for (Door.Side side : door.sides) {
									visitor.visit(side);
								}
							}
						}
					}

					// Door sides on room edges are offered only for rooms found visible above.
					if (roomVisible) {
						for (Wall2 edge : room.edges) {
							for (Door door : edge.getItemIndex().items()) {
								for (Door.Side side : door.sides) {
									visitor.visit(side);
								}
							}
						}
					}
				}

				for (Dimension dimension : level.dimensions) {
					if (dimension == segment.room) {
						continue;
					}
					visitor.visit(dimension.sideA);
					visitor.visit(dimension.sideB);
				}
				if (includeFurniture) {
					for (Shape shape : level.items.getAll()) {
						if (!shape.isBackground() && !shape.isResizable()) {
							if (shape.area.intersectsBox(bounds)) {
								shape.paintExtras(visitor);
							}
						}
					}
				}
			}
		};
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
		view.moveCamera(false, true);
		return false;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view,
			HitResult[] hits) {
		// The finder wraps the segment's edge intersections and a fresh preview built from the
		// current view bounds, with furniture included only while the grid is visible.
		activeDrag = new PositionFinder<WallSegment.EdgeIntersections>(new WallSegment.EdgeIntersections(editor),
				createDragPreview(editor, model, level, view.bounds, view.gridVisible)) {
			@Override
			protected void moveTo(WallSegment.EdgeIntersections target, double x, double y) {
				editor.onPointer(target, x, y);
			}

			@Override
			public boolean isConstrained() {
				editor.room.markDirty();
				// Reports constrained only while the room has no points; the room is marked dirty
				// on every query.
				return editor.room.points.size() < 1;
			}
		};
		view.moveCamera(true, false);
		return false;
	}

	@Override
	public boolean draw(Canvas2 canvas, Viewport viewport, DisplayMode mode) {
		editor.room.draw(canvas);
		return true;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int x0, int y0) {
		// The finder is given the segment's current point, the pointer and the view bounds, and
		// whatever it returns becomes the overlay.
		view.setOverlay(activeDrag.findPosition(editor.getX(), editor.getY(), x, y, view.bounds));
		view.refresh(false);
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}
}
