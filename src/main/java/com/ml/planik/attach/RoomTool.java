/*
 * Drags one wall of a room. init registers a connector listener for the wall's room, a Transform
 * over the wall's neighbours and a cursor helper with the move history, and splits both wall ends.
 * It then builds a position finder that snaps through a hit tester and tests whether the room has
 * become invalid. dragTo runs that finder from the wall's current offset to the pointer, and
 * setFlags and setActive tune or stop it. applyLayout removes hidden edges and invalidates
 * openings of the wall and its two neighbours.
 */
package com.ml.planik.attach;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.a.shape.RodLengths;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.Stairs;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.view.BoundingBox;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Handles movement of a single wall in a room.
 */
public final class RoomTool extends Connector implements RenderBounds {
	/**
	 * Shared by all instances, and getPoints returns this very array, so each call overwrites the
	 * previous result.
	 */
	private static final double[] scratch = new double[2];
	private final Wall2 wall;
    private CursorHelper cursor;
	private final Dimension hitData;
	private final WallPiece snap;
	/**
	 * Built in init, and dragTo, setFlags, applyLayout, setActive and getShape all read it, so
	 * init (through attach) must run first.
	 */
	private PositionFinder<Void> updater;

	private ConnectorListener listener;
	/**
	 * Walls the hit tester skips besides the dragged one.
	 */
	private Set<Wall2> excluded = Collections.emptySet();

	RoomTool(Wall2 wall, Dimension dimension, WallPiece snap) {
		this.wall = wall;
		this.hitData = dimension;
		this.snap = snap;
	}

	public RoomTool init(final Model model, MoveHistory movement, Preferences preferences) {
		final Level level = model.getCurrentLevel();
		cursor = new CursorHelper(model, wall);
		listener = new ConnectorListener(wall.getFloor());
		movement.register(listener);
		final List<Wall2> walls = Arrays.asList(wall.getNeighbours());
		// The Transform gets the same neighbour list that isConstrained later checks for
		// crossings.
		movement.register(new Transform(walls), walls);
		movement.register(cursor);
		// Split both ends of the wall where it runs on nearly in line with its neighbour
		wall.start.splitAt(0.87, wall.dy, -wall.dx, wall.get(0));
		// Same arguments as for the start, so both new walls run along (dy, -dx). That direction is
		// perpendicular to the wall direction (dx, dy), since dy*dx - dx*dy = 0.
		wall.end.splitAt(0.87, wall.dy, -wall.dx, wall.get(0));
		// The tester is null when the model is not enabled, and the finder receives it as is.
		updater = createSolver(wall, createHitTester(model, level, wall, excluded), model, walls);
		return this;
	}

	/**
	 * Creates hit tester for snapper, or null when the model is not enabled.
	 */
	public static Snapper createHitTester(final Model model, final Level level, final Wall2 w, Set<Wall2> exclude) {
		return model.isEnabled() ? new Snapper() {
			@Override
			public boolean accept(Segment p) {
				// onSegment sets state.layer before each group of segments, so the layer tells
				// which group p came from.
				if (state.layer == 2) {
					// Above/below layers should not be hindered
					return true;
				}
				if (p.getType2() == 9 || p.getType2() == 7) {
					// If an end of either segment lies on the other one, then we accept
					return GeometryUtils.intersectsSegmentMargin(p.getX1(), p.getY1(), w.start.posX, w.start.posY, w.end.posX,
							w.end.posY, -0.001)
							|| GeometryUtils
									.intersectsSegmentMargin(p.getX2(), p.getY2(), w.start.posX, w.start.posY, w.end.posX, w.end.posY,
											-0.001)
							|| GeometryUtils
									.intersectsSegmentMargin(w.start.posX, w.start.posY, p.getX1(), p.getY1(), p.getX2(), p.getY2(),
											-0.001)
							|| GeometryUtils
									.intersectsSegmentMargin(w.end.posX, w.end.posY, p.getX1(), p.getY1(), p.getX2(), p.getY2(),
											-0.001);
				}
				if (!GeometryUtils.isParallel(p.getX2() - p.getX1(), p.getY2() - p.getY1(), w.dx, w.dy)) {
					// If segments are not parallel (pointing in same direction) then we accept
					return true;
				}
				// If segments point in same direction, then neither end can intersect the original wall (i.e. is resting on same line)
				if (GeometryUtils
						.intersectsSegmentMargin(p.getX1(), p.getY1(), w.start.posX, w.start.posY, w.end.posX, w.end.posY, 0.01)) {
					return false;
				}
				if (GeometryUtils
						.intersectsSegmentMargin(p.getX2(), p.getY2(), w.start.posX, w.start.posY, w.end.posX, w.end.posY, 0.01)) {
					return false;
				}
				return true;
			}

			@Override
			public void onSegment(SegmentVisitor visitor) {
				// Layer 1 holds edges and outlines of current-level rooms whose bounds meet the
				// view, except the dragged wall and excluded walls.
				state.setLayer(1);
				for (Room room : model.getCurrentLevel().rooms) {
					if (!room.getBounds(model, level).intersectsBox(state.view)) {
						continue;
					}
					for (Wall2 w2 : room.edges) {
						if (w2 != w && !exclude.contains(w2)) {
							visitor.visit(w2);
							visitor.visit(w2.outline);
						}
					}
				}
				// lower layer
				if (model.isMultipleLevelsAllowed()) {
					for (Level l : model.getLevels()) {
						if (l.isPrevious()) {
							state.setLayer(2);
							for (Room room : l.rooms) {
								if (!room.getBounds(model, l).intersectsBox(state.view)) {
									continue;
								}
								for (Wall2 w2 : room.edges) {
									visitor.visit(w2);
								}
							}
							break;
						}
					}
				}
				// Layer 0 holds stair connectors of the wall's room, including stairs nested one
				// level deep in symbol groups.
				state.setLayer(0);
				for (Shape f : w.getFloor().furniture) {
					if (f instanceof Stairs) {
						for (Shape.Connector c : f.connectors) {
							visitor.visit(c);
						}
					} else if (f instanceof SymbolGroup) {
						for (Shape s : ((SymbolGroup)f).getPoints()) {
							if (s instanceof Stairs) {
								for (Shape.Connector c : s.connectors) {
									visitor.visit(c);
								}
							}
						}
					}
				}
			}
		} : null;
	}

	private static PositionFinder<Void> createSolver(final Wall2 wall, Snapper tester, final Model model,
			final List<Wall2> walls) {
		return new PositionFinder<Void>(null, tester) {
			private final Room room = wall.getFloor();
			// Rod lengths of the neighbouring walls serve as the metric shape the finder works
			// within.
			private final RodLengths metric = new RodLengths(wall.getNeighbours());

			@Override
			protected void moveTo(Void index, double x, double y) {
				wall.onPointer(index, x, y);
			}

			@Override
			public boolean isConstrained() {
				// Reports a constrained position when the room's floor area drops below 1 or any
				// neighbour wall crosses a wall of the current level. Once done is set, the result
				// is false.
				if (done) {
					return false;
				}
				if (room != null && room.getFloorArea() < 1) {
					return true;
				}
				for (Wall2 w1 : walls) {
					for (Wall2 w2 : model.getCurrentLevel().iterateWalls()) {
						if (w2.crossesWall(w1)) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public com.ml.planik.a.shape.Shape getMetric() {
				return metric;
			}
		};
	}

	@Override
	public Connector attach(Model model, MoveHistory movement, Preferences preferences) {
		return init(model, movement, preferences);
	}

	@Override
	public Position dragTo(double px, double py, BoundingBox bounds) {
        cursor.reset();
        listener.reset();
		// The search starts from the wall's current offset rather than a fixed start point.
		return updater.findPosition(wall.getOffsetX(), wall.getOffsetY(), px, py, bounds);
	}

	@Override
	public void setFlags(int value, boolean enabled) {
		// value becomes the finder's iteration cap.
		updater.maxIterations = value;
		updater.enabled = enabled;
	}

	@Override
	public void applyLayout(Level l) {
		// A zero-length previous wall triggers one extra search, with the finder disabled, aimed
		// at the wall's start inside a box holding only the origin. enabled stays false until
		// setFlags sets it again.
		if (wall.getPrevious().hasZeroLength()) {
			BoundingBox bb = new BoundingBox();
			bb.includePoint(0, 0);
			updater.enabled = false;
			updater.findPosition(wall.getOffsetX(), wall.getOffsetY(), wall.start.posX, wall.start.posY, bb);
		}
		// Runs after that search, so hidden edges are removed from the final geometry.
		wall.getFloor().removeHiddenEdges();
		l.openings.invalidateFor(new PlanPart[] {wall, wall.getPrevious(), wall.getNext()});
	}

	@Override
	public boolean handleEvent(SnapTarget target, Model model, Level level) {
		return false;
	}

	@Override
	public void setActive(boolean active) {
		// active is stored as done, which makes isConstrained return false.
		updater.done = active;
	}

	@Override
	public com.ml.planik.a.shape.Shape getShape() {
		return updater.getMetric();
	}

	@Override
	public double[] getPoints() {
		// With both hit data and a snap origin, the wall segment is intersected with a segment
		// from the snap origin spanning hitData's width and height. For example, x 2 and right 6
		// give dx 4.
		if (hitData != null && snap != null) {
			double dx = hitData.getRight(0) - hitData.getX(0);
			double dy = hitData.getBottom(0) - hitData.getY(0);
			GeometryUtils.segmentIntersection(scratch, wall.start.posX, wall.start.posY, wall.end.posX, wall.end.posY,
					snap.originX, snap.originY, snap.originX + dx, snap.originY + dy, false, 0);
			return scratch;
		}
		// Otherwise the points come from the wall's current offset.
		return getPointsAt(wall.getOffsetX(), wall.getOffsetY());
	}
}
