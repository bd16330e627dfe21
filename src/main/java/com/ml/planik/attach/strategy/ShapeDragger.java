/*
 * Drags a shape so that its four corners can snap to walls, room edges and nearby shape
 * connectors. begin builds a Snapper with createSnapHelper, records each corner's offset from the
 * drag point, and creates a PositionFinder that treats the corners as four handles.
 * resolvePosition hands each pointer position to that finder, which moves the shape through
 * ShapeTarget.onPointer. ShapeTarget adapts the shape to Tool.TypedTool; apart from onPointer and
 * isCancellable, its methods return fixed values or do nothing.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Component;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Snapping for shapes by their {@link Shape#corners}.
 */
public class ShapeDragger implements AnchorStrategy {
	/**
	 * Minimal tool wrapper whose only real job is to receive pointer moves from the PositionFinder
	 * and pass them to the shape.
	 */
	private static final class ShapeTarget implements Tool.TypedTool<double[]> {
		private final Shape shape;

		public ShapeTarget(Shape shape) {
			this.shape = shape;
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public boolean isCancellable() {
			return shape.isCancellable();
		}

		@Override
		public ColorPalette getHandle(int i) {
			return ColorPalette.NONE;
		}

		@Override
		public void put(int handle, int x) {

		}

		@Override
		public int get(int i) {
			return 0;
		}

		@Override
		public List<Overlay> listHandles(Model model, Level level, double gridLine) {
			return null;
		}

		@Override
		public void dragTo(double x, double y) {
			// Any direct dragTo throws, so the shape moves only through onPointer.
			throw new IllegalStateException();
		}

		@Override
		public void onPointer(double[] e, double x, double y) {
			// e is the array handed to moveTo; with e = {2, 3} and a pointer at (5, 5), the shape
			// goes to (7, 8).
			double nx = x + e[0];
			double ny = y + e[1];
			shape.dragTo(nx, ny);
		}

		@Override
		public boolean isMergeableWith(Tool other) {
			return false;
		}

		@Override
		public Dimension[] getSelectedItems(Model model, Level level) {
			return null;
		}

		@Override
		public OpeningView[] getPanels() {
			return null;
		}

		@Override
		public void begin(Model model, Level level, Viewport viewer, org.apache.commons.collections.primitives.ArrayDoubleList renderer) {

		}

		@Override
		public void attachTo(Level level, Tool.ToolAction toolAction) {

		}
	}

	private final ShapeTarget target;

	public ShapeDragger(Shape shape) {
		this.target = new ShapeTarget(shape);
	}

	/**
	 * Set only by begin, which must run before resolvePosition.
	 */
	private PositionFinder<double[]> dragShape;

	

	public static Snapper createSnapHelper(Shape dragItem, final Model model, final Level level) {
		// The dragged shape, and for a SymbolGroup its points as well, must never snap to itself.
		final Set<Shape> excluded = new HashSet<>();
		excluded.add(dragItem);
		// Don't snap on symbol points
		if (dragItem instanceof SymbolGroup) {
			excluded.addAll(((SymbolGroup) dragItem).getPoints());
		}
		// Returns null, meaning no snapping, when the model is disabled or the shape is not
		// cancellable.
		return model.isEnabled() && dragItem.isCancellable() ? new Snapper() {
			@Override
			public void onSegment(SegmentVisitor segments) {
				for (Room r : level.rooms) {
					for (Wall wall : r.walls) {
						// Only walls and rooms whose bounds meet the current view box add
						// segments, which keeps the visit to what is on screen.
						if (state.view.intersectsBox(wall.getBounds(model, level))) {
							for (Wall.Edge segment : wall.edges) {
								segments.visit(segment);
							}
						}
					}
					if (state.view.intersectsBox(r.getBounds(model, level))) {
						for (Wall2 wall : r.edges) {
							if (wall.hasZeroOffset())
								continue;
							segments.visit(wall);
						}
					}
				}
				for (Shape o : level.items.getItems()) {
					if (excluded.contains(o))
						continue;
					// Shapes from another plan still count when close enough, as decided by
					// isSameOrNear.
					if (!isSameOrNear(o, dragItem))
						continue;
					if (!state.view.intersectsBox(o.area))
						continue;
					for (Shape.Connector c : o.connectors) {
						segments.visit(c);
					}
				}
			}
		}
				: null;
	}

	/**
	 * Do the two shapes sit in the same plan (room, level or group) or lie near each other?
	 */
	private static boolean isSameOrNear(Shape a, Shape b) {
		if (a.getPlan() == b.getPlan())
			return true;
		// snapDistance is passed through Math.sqrt, so a snapDistance of 16 lets shapes within 4
		// units count as near.
		return a.area.isNear(b.area, Math.sqrt(Model.snapDistance));
	}

	@Override
	public Position resolvePosition(double x, double y, Level level, Model model,
			BoundingBox snappingBB) {
		return dragShape.findPositionAt(x, y, snappingBB);
	}

	@Override
	public void begin(final Model model, final Level level, double x, double y) {
		final Snapper snapHelper = createSnapHelper(target.shape, model, level);

		// Eight slots hold x,y for four corners; a shape with more than four corners would
		// overflow this array.
		final double[] offsets = new double[8];
		{
			int i = 0;
			for (Component.Anchor a : target.shape.corners) {
				final Position pos = a.getPosition();
				// Corner offset relative to the shape's local origin plus the drag start: corner
				// (1, 2), start (10, 10), local (3, 3) gives (8, 9).
				offsets[i++] = pos.x + x - target.shape.getLocalX();
				offsets[i++] = pos.y + y - target.shape.getLocalY();
			}
		}
		dragShape = new PositionFinder<double[]>(new double[]{x,y}, snapHelper) {
			@Override
			protected void moveTo(double[] p, double x, double y) {
				target.onPointer(p, x, y);
			}

			@Override
			public int handleCount() {
				// Four handles, matching the four offset pairs filled above.
				return 4;
			}

			@Override
			public double handleOffsetX(int n) {
				return offsets[n * 2];
			}

			@Override
			public double handleOffsetY(int n) {
				return offsets[n * 2 + 1];
			}
		};
	}

	@Override
	public void applyLayout(Level level) {

	}
}
