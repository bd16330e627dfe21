/*
 * Supplies the geometry that interactive snapping can attach to while a plan item is edited. Each
 * static factory returns a Snapper whose onSegment, and sometimes onVertex, walks the level's
 * rooms, walls, dimensions, furniture or labels on every call and hands matching pieces to the
 * visitor. Most of them skip the item being edited and keep only what intersects the current view,
 * using either view.viewBounds or the inherited state.view. Many tag geometry with a layer through
 * state.setLayer before visiting it. Some precompute segments in the factory or cache them in
 * fields that persist between calls.
 */
package com.ml.planik.attach;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.CornerHandle;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.ResizableFurniture;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.Stairs;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PathVisitors {

	/**
	 * Visits the dimension's own snapper first, then the edges and wall edges of every room whose
	 * bounds meet view.viewBounds. Walls are filtered through their room's bounds, not their own,
	 * and no layer is set.
	 */
	public static Snapper visibleItemsVisitor(final Dimension fromDimension, final Level level, final Model model, final PlanView view) {
		return new Snapper() {

			@Override
			public void onSegment(SegmentVisitor visitor) {

				visitor.visit(fromDimension.snapper);

				for (Room r : level.rooms) {
					if (r.getBounds(model, level).intersectsBox(view.viewBounds)) {
						for (Wall2 e : r.edges) {
							visitor.visit(e);
						}
						for (Wall w : r.walls) {
							for (Wall.Edge e : w.edges) {
								visitor.visit(e);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Offers anchorA of every dimension on the level except the one identical to except.room.
	 */
	public static Snapper otherRoomsVisitor(final CornerHandle except, final Level level) {
		return new Snapper() {
			@Override
			public void onSegment(SegmentVisitor visitor) {
				for (final Dimension dim : level.dimensions) {
					if (dim == except.room) {
						continue;
					}
					visitor.visit(dim.anchorA);
				}
			}
		};
	}

	public static Snapper wallsExceptVisitor(final Model model, final Level level, final CurveShape except) {
		// Despite its name, this set holds every curve and line other than except, and it is
		// filled once when the snapper is built. These items offer only their end handles in
		// onVertex and are left out of the connector pass in onSegment.
		final Set<ResizableFurniture> excluded = new HashSet<>();
		for (final Shape i : level.items.getAll()) {
			if (i != except && (i instanceof CurveShape || i instanceof Line)) {
				excluded.add((ResizableFurniture) i);
			}
		}
		return new Snapper() {
			@Override
			public void onVertex(VertexVisitor visitor) {
				// only the first and last handle of other curves and lines
				for (final ResizableFurniture i : excluded) {
					if (state.view.intersectsBox(i.area)) {
						visitor.visit(i.newHandle(0));
						// The last handle index is the count minus one, so a curve with 5 handles
						// offers handles 0 and 4.
						visitor.visit(i.newHandle(i.getHandleCount() - 1));
					}
				}
			}

			@Override
			public void onSegment(SegmentVisitor visitor) {

				// Walls and room edges go on layer 0. The connectors visited below go on layer 1.
				state.setLayer(0);
				for (final Room room : level.rooms) {
					for (final Wall w : room.walls) {
						// Each wall is tested against its own bounds, so a wall can be offered
						// even when its room's outline is off screen.
						if (state.view.intersectsBox(w.getBounds(model, level))) {
							for (final Wall.Edge e : w.edges) {
								visitor.visit(e);
							}
						}
					}
					if (state.view.intersectsBox(room.getBounds(model, level))) {
						for (final Wall2 e : room.edges) {
							// Room edges with a zero offset are not offered as snap targets.
							if (!e.hasZeroOffset()) {
								visitor.visit(e);
							}
						}
					}
				}
				state.setLayer(1);
				for (final Shape i : level.items.getAll()) {
					// Only fixed-size items other than except that were not collected above and
					// lie in view offer their connectors.
					if (i != except && !i.isResizable() && !excluded.contains(i) && state.view.intersectsBox(i.area)) {
						for (Shape.Connector c : i.connectors) {
							visitor.visit(c);
						}
					}
				}
			}
		};
	}

	/**
	 * Offers everything visible except one dimension. Segments come from other dimensions, edges
	 * of visible rooms and, when furniture is shown, the segments of visible furniture. Vertices
	 * come from room corners, wall corners, door sides and dimension sides.
	 */
	public static Snapper allVisibleExceptDimensionVisitor(final Model model, final Level level, final PlanView view, final Dimension except) {
		return new Snapper() {
			@Override
			public void onSegment(SegmentVisitor visitor) {
				state.setLayer(0);
				// Dimensions are not filtered by the view; every dimension except except
				// contributes both anchorA and its snapper.
				for (final Dimension dim : level.dimensions) {
					if (dim != except) {
						visitor.visit(dim.anchorA);
						visitor.visit(dim.snapper);
					}
				}
				for (final Room r : level.rooms) {
					if (r.getBounds(model, level).intersectsBox(view.viewBounds)) {
						for (final Wall2 e : r.edges) {
							visitor.visit(e);
						}
					}
				}
				state.setLayer(1);
				if (view.showFurniture) {
					for (final Shape i : level.items.getAll()) {
						if (!i.isHidden() && !i.isResizable() && i.area.intersectsBox(view.viewBounds)) {
							// The shape chooses its own segments; hidden and resizable shapes are
							// skipped.
							i.visitSegments(visitor);
						}
					}
				}
			}

			@Override
			public void onVertex(VertexVisitor visitor) {
				for (final Room r : level.rooms) {
					// Room visibility is computed once and reused for both the corners and the
					// doors on the room's edges. Walls are checked against their own bounds
					// whether or not the room is visible.
					final boolean visible = r.getBounds(model, level).intersectsBox(view.viewBounds);
					if (visible) {
						for (final Corner c : r.corners) {
							visitor.visit(c);
						}
					}
					for (final Wall w : r.walls) {
						if (w.getBounds(model, level).intersectsBox(view.viewBounds)) {
							for (final Wall.Corner c : w.corners) {
								visitor.visit(c);
							}
							// Door sides are collected from the wall's item index, but only for
							// walls in view.
							for (final Door d : w.getItemIndex().items()) {
								for (final Door.Side h : d.sides) {
									visitor.visit(h);
								}
							}
						}
					}
					if (visible) {
						for (final Wall2 e : r.edges) {
							for (final Door d : e.getItemIndex().items()) {
								for (final Door.Side h : d.sides) {
									visitor.visit(h);
								}
							}
						}
					}
				}
				for (final Dimension dim : level.dimensions) {
					if (dim != except) {
						// Both sides of every dimension other than except are offered as vertices.
						visitor.visit(dim.sideA);
						visitor.visit(dim.sideB);
					}
				}
				if (view.showFurniture) {
					for (final Shape i : level.items.getAll()) {
						if (!i.isHidden() && !i.isResizable() && i.area.intersectsBox(view.viewBounds)) {
							i.visitVertices(visitor);
						}
					}
				}
			}
		};
	}

	public static Snapper visibleEdgesVisitor(final Room from, final Model model, final Level level) {
		// Scratch output for GeometryUtils.hitsSegmentMargin, overwritten by each call; accept
		// reads its angle and scale fields right after each call.
		final Position tempsPos = new Position(0.0, 0.0);
		return new Snapper() {
			// Tolerance for the edge tests in accept. For example, with snapDistance 0.05 and
			// interior snap 0.3, max(0.05, 0.09) * 1.5 gives 0.135.
			final double recursionError = Math.max(Model.snapDistance, Math.pow(model.getInteriorSnap(), 2)) * 1.5;

			// Type 9 segments that were accepted once. They stay accepted for the life of this
			// snapper because the set is never cleared.
			final Set<Segment> recursionEdges = new HashSet<>();

			@Override
			public void onSegment(SegmentVisitor visitor) {
				// Edges and outlines of other rooms in view go on layer 1. Edges from the previous
				// level go on layer 2.
				state.setLayer(1);
				for (final Room i : level.rooms) {
					if (i == from) {
						continue;
					}
					if (!i.getBounds(model, level).intersectsBox(state.view)) {
						continue;
					}
					for (final Wall2 f : i.edges) {
						visitor.visit(f);
						visitor.visit(f.outline);
					}
				}
				// The loop breaks at the first level reporting isPrevious, so later previous
				// levels are ignored.
				if (model.isMultipleLevelsAllowed()) {
					// only the first previous level is used
					for (final Level l : model.getLevels()) {
						if (l.isPrevious()) {
							state.setLayer(2);
							for (final Room i : l.rooms) {
								if (!i.getBounds(model, l).intersectsBox(state.view)) {
									continue;
								}
								for (final Wall2 f : i.edges) {
									visitor.visit(f);
								}
							}
							break;
						}
					}
				}
			}

			@Override
			public boolean accept(Segment segment) {
				// Anything visited on layer 2, the previous-level edges, passes without geometric
				// checks.
				if (state.layer == 2) {
					return true;
				}
				// Type 10 is always accepted. Type 9 needs contact with the room being edited. Any
				// other type is rejected when it lies along one of that room's edges.
				switch (segment.getType2()) {
				case 10:
					return true;
				case 9:
					// accepted once any end touches an edge of the room, remembered afterwards
					if (this.recursionEdges.contains(segment)) {
						return true;
					}
					for (final Wall2 f : from.edges) {
						// Four contact tests are made for each edge f: each end of the segment
						// against f, then each end of f against the segment. The first one whose
						// angle is within Model.snapDistance accepts the segment.
						if (GeometryUtils.hitsSegmentMargin(segment.getX1(), segment.getY1(), f.start.posX, f.start.posY, f.end.posX, f.end.posY, -0.001, true,
								tempsPos)) {
							if (tempsPos.angle <= Model.snapDistance) {
								return remember(segment);
							}
						}
						if (GeometryUtils.hitsSegmentMargin(segment.getX2(), segment.getY2(), f.start.posX, f.start.posY, f.end.posX, f.end.posY, -0.001, true,
								tempsPos)) {
							if (tempsPos.angle <= Model.snapDistance) {
								return remember(segment);
							}
						}
						if (GeometryUtils.hitsSegmentMargin(f.start.posX, f.start.posY, segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2(), -0.001, true,
								tempsPos)) {
							if (tempsPos.angle <= Model.snapDistance) {
								return remember(segment);
							}
						}
						if (GeometryUtils.hitsSegmentMargin(f.end.posX, f.end.posY, segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2(), -0.001, true,
								tempsPos)) {
							if (tempsPos.angle <= Model.snapDistance) {
								return remember(segment);
							}
						}
					}
					// A type 9 segment that touches none of the room's edges is rejected and not
					// remembered, so it is tested again next time.
					return false;
				default:
					// reject segments lying along one of the room's own edges
					for (final Wall2 f : from.edges) {
						GeometryUtils.hitsSegmentMargin(segment.getX1(), segment.getY1(), f.start.posX, f.start.posY, f.end.posX, f.end.posY, 0.0, false,
								tempsPos);
						// Both ends of the segment must fall within recursionError of f's line;
						// otherwise f is ignored and the next edge is tried.
						if (tempsPos.angle > recursionError) {
							continue;
						}
						// The scale reported for the first end must lie between -0.001 and 1.001
						// for it to count as a point of f. This gives a little slack at both ends
						// of f.
						final boolean isFEdgePoint1 = tempsPos.scale > -0.001 && tempsPos.scale < 1.001;

						GeometryUtils.hitsSegmentMargin(segment.getX2(), segment.getY2(), f.start.posX, f.start.posY, f.end.posX, f.end.posY, 0.0, false,
								tempsPos);
						if (tempsPos.angle > recursionError) {
							continue;
						}
						final boolean isFEdgePoint2 = tempsPos.scale > -0.001 && tempsPos.scale < 1.001;

						// The segment is rejected when it runs close to f and at least one of its
						// ends falls within f's extent.
						if (isFEdgePoint1 || isFEdgePoint2) {
							return false;
						}

						// check whether an end of f lies close to the segment
						if (GeometryUtils.hitsSegmentMargin(f.start.posX, f.start.posY, segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2(), -0.001, true,
								tempsPos)) {
							if (tempsPos.angle <= recursionError) {
								return false;
							}
						}
						if (GeometryUtils.hitsSegmentMargin(f.end.posX, f.end.posY, segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2(), -0.001, true,
								tempsPos)) {
							if (tempsPos.angle <= recursionError) {
								return false;
							}
						}
					}
					// Reached only when no edge of the room matches the segment.
					return true;
				}
			}

			private boolean remember(Segment segment) {
				recursionEdges.add(segment);
				return true;
			}
		};
	}

	/**
	 * Offers one segment for the door, derived from the part returned by door.getWall().
	 */
	public static Snapper roomBoundsVisitor(final Door door) {
		return new Snapper() {
			Segment cachedSegment;
			PlanPart cachedPart;

			@Override
			public void onSegment(SegmentVisitor visitor) {
				final PlanPart part = door.getWall();
				// rebuilt only when the door moved to another part
				if (cachedSegment == null || part != cachedPart) {
					double x1, y1, x2, y2;
					x1 = part.getPoint().x;
					y1 = part.getPoint().y;
					x2 = x1 + part.getDirection().x * part.getLength();
					y2 = y1 + part.getDirection().y * part.getLength();
					// The segment passes through the part's midpoint at right angles to it. For
					// example, a part starting at (0,0) with direction (1,0) and length 4 ends at
					// (4,0), which gives midpoint (2,0) and direction (0,-4).
					cachedSegment = Snapper.createSegment((x1 + x2) / 2d, (y1 + y2) / 2d, y2 - y1, -(x2 - x1), true, 0);
					cachedPart = part;
				}
				visitor.visit(cachedSegment);
			}

		};
	}

	public static Snapper wallEndpointsVisitor(final Wall2 wall, final Model model, final Level level) {
		return new Snapper() {
			// Built once from the wall's start; its shapes are visited on every call.
			final GuideBuilder guides = new GuideBuilder(wall.start);

			@Override
			public void onSegment(SegmentVisitor visitor) {

				// Level edges and the guide shapes are visited on layer 3.
				state.setLayer(3);
				// edges of the level, except those joined at the wall start
				for (final Room r : level.rooms) {
					if (!r.getBounds(model, level).intersectsBox(state.view)) {
						continue;
					}
					for (final Wall2 f : r.edges) {
						// The two edges joined at the wall's start are skipped.
						if (f == wall.start.start || f == wall.start.end) {
							continue;
						}
						visitor.visit(f);
						visitor.visit(f.outline);
					}
				}

				for (final Snapper.Segment s : guides.shapes) {
					visitor.visit(s);
				}

				if (model.isMultipleLevelsAllowed()) {
					for (final Level l : model.getLevels()) {
						if (l.isPrevious()) {
							state.setLayer(2);
							for (final Room r : l.rooms) {
								if (!r.getBounds(model, l).intersectsBox(state.view)) {
									continue;
								}
								for (final Wall2 f : r.edges) {
									visitor.visit(f);
								}
							}
							break;
						}
					}
				}

				// Only stairs offer connectors here: stairs placed directly on the floor, or
				// stairs directly inside a symbol group one level deep. They go on layer 1.
				state.setLayer(1);
				for (final Shape i : wall.getFloor().furniture) {
					if (i instanceof Stairs) {
						for (Shape.Connector c : i.connectors) {
							visitor.visit(c);
						}
					} else if (i instanceof SymbolGroup) {
						for (final Shape j : ((SymbolGroup) i).getPoints()) {
							if (j instanceof Stairs) {
								for (Shape.Connector c : j.connectors) {
									visitor.visit(c);
								}
							}
						}
					}
				}
			}
		};
	}

	public static Snapper parentLevelVisitor(final Level level) {
		// The selected level is looked up once, when the snapper is built. If none is selected, a
		// plain Snapper with no overrides is returned.
		final Level selected = level.building.findSelectedLevel();
		if (selected == null) {
			return new Snapper();
		}
		return new Snapper() {
			@Override
			public void onSegment(SegmentVisitor visitor) {
				state.setLayer(2);
				for (final Room r : selected.rooms) {
					// Room bounds are computed with the selected level's building as the model
					// argument.
					if (!r.getBounds(selected.building, selected).intersectsBox(state.view)) {
						continue;
					}
					for (final Wall2 f : r.edges) {
						visitor.visit(f);
					}
				}
			}
		};
	}

	/**
	 * Offers, on layer 2, the edges of every room in view on the given level except fromRoom.
	 */
	public static Snapper otherBuildingsVisitor(final Level level, final Room fromRoom) {
		return new Snapper() {
			@Override
			public void onSegment(SegmentVisitor visitor) {
				state.setLayer(2);
				for (final Room r : level.rooms) {
					if (r == fromRoom || !r.getBounds(level.building, level).intersectsBox(state.view)) {
						continue;
					}
					for (final Wall2 f : r.edges) {
						visitor.visit(f);
					}
				}
			}
		};
	}

	/**
	 * Offers wall corners and wall edges for every wall except except, plus every room edge and
	 * stairs connectors. Nothing here is filtered by the view.
	 */
	public static Snapper allExceptWindowVisitor(final Level level, final Wall except) {
		return new Snapper() {
			@Override
			public void onVertex(VertexVisitor visitor) {
				for (final Room r : level.rooms) {
					for (final Wall w : r.walls) {
						if (w != except) {
							for (final Wall.Corner c : w.corners) {
								visitor.visit(c);
							}
						}
					}
				}
			}

			@Override
			public void onSegment(SegmentVisitor visitor) {
				for (final Room r : level.rooms) {
					// The layer is reset to 0 for each room because the previous room's furniture
					// pass left it at 1.
					state.setLayer(0);
					for (final Wall2 w : r.edges) {
						visitor.visit(w);
					}
					for (final Wall w : r.walls) {
						if (w != except) {
							for (final Wall.Edge e : w.edges) {
								visitor.visit(e);
							}
						}
					}
					// furniture
					state.setLayer(1);
					for (final Shape i : r.furniture) {
						if (i instanceof Stairs) {
							for (Shape.Connector c : i.connectors) {
								visitor.visit(c);
							}
						} else if (i instanceof SymbolGroup) {
							for (final Shape j : ((SymbolGroup) i).getPoints()) {
								if (j instanceof Stairs) {
									for (Shape.Connector c : j.connectors) {
										visitor.visit(c);
									}
								}
							}
						}
					}
				}
			}
		};
	}

	/**
	 * The rays through p are computed once, when the snapper is built, and are offered again on
	 * every call.
	 */
	public static Snapper rayCastVisitor(final Level level, final Wall except, final Wall.Point p) {
		final List<Snapper.Segment> segments = new ArrayList<>();
		// Four type 6 rays pass through p: horizontal, vertical and the two diagonals.
		segments.add(Snapper.createSegment(p.x, p.y, 1.0, 0.0, true, 6));
		segments.add(Snapper.createSegment(p.x, p.y, 0.0, 1.0, true, 6));
		segments.add(Snapper.createSegment(p.x, p.y, 1.0, 1.0, true, 6));
		segments.add(Snapper.createSegment(p.x, p.y, 1.0, -1.0, true, 6));
		// perpendiculars of the edges the point lies on
		for (final Room r : level.rooms) {
			for (final Wall2 w : r.edges) {
				if (w.isDegenerate()) {
					continue;
				}
				// A room edge counts as holding p when the clamped distance is below 1e-8. The
				// perpendicular of that edge is then added as a ray. For example, dx 3 and dy 0
				// give direction (0,-3).
				if (GeometryUtils.distanceToSegmentClamped(p.x, p.y, w.start.posX, w.start.posY, w.end.posX, w.end.posY) < 1e-8) {
					double x1 = w.dy;
					double y1 = -w.dx;
					segments.add(Snapper.createSegment(p.x, p.y, x1, y1, true, 6));
				}
			}
			for (final Wall w : r.walls) {
				// except and zero-length walls are skipped, which keeps degenerate perpendiculars
				// out.
				if (w == except || w.length() == 0) {
					continue;
				}
				final Wall.Edge e1 = w.edges[0];
				final Wall.Edge e2 = w.edges[2];
				if (GeometryUtils.distanceToSegmentClamped(p.x, p.y, e1.getX1(), e1.getY1(), e1.getX2(), e1.getY2()) < 1e-8
						|| GeometryUtils.distanceToSegmentClamped(p.x, p.y, e2.getX1(), e2.getY1(), e2.getX2(), e2.getY2()) < 1e-8) {
					// The perpendicular is always taken from edges[0], even when p lies on
					// edges[2].
					double x1 = e1.getY2() - e1.getY1();
					double y1 = e1.getX1() - e1.getX2();
					segments.add(Snapper.createSegment(p.x, p.y, x1, y1, true, 6));
				}
			}
		}

		return new Snapper() {
			@Override
			public void onVertex(VertexVisitor visitor) {
				for (final Room r : level.rooms) {
					for (final Wall w : r.walls) {
						if (w != except) {
							for (final Wall.Corner c : w.corners) {
								visitor.visit(c);
							}
						}
					}
				}
			}

			@Override
			public void onSegment(SegmentVisitor visitor) {
				for (final Segment s : segments) {
					visitor.visit(s);
				}
				for (final Room r : level.rooms) {
					for (final Wall2 w : r.edges) {
						visitor.visit(w);
					}
					for (final Wall w : r.walls) {
						if (w != except) {
							for (final Wall.Edge e : w.edges) {
								visitor.visit(e);
							}
						}
					}
					// Stairs connectors go on layer 1. The layer returns to 0 after each room so
					// the next room's edges are not left on layer 1.
					state.setLayer(1);
					for (final Shape i : r.furniture) {
						if (i instanceof Stairs) {
							for (Shape.Connector c : i.connectors) {
								visitor.visit(c);
							}
						} else if (i instanceof SymbolGroup) {
							for (final Shape j : ((SymbolGroup) i).getPoints()) {
								if (j instanceof Stairs) {
									for (Shape.Connector c : j.connectors) {
										visitor.visit(c);
									}
								}
							}
						}
					}
					state.setLayer(0);
				}
			}
		};
	}

	public static Snapper furnitureOverlapVisitor(final Level level, final StyledLabel self) {
		return new Snapper() {
			// Cached frame segments for each label, kept across calls to onSegment.
			Map<StyledLabel, Segment[]> overlapRects = new HashMap<>();

			@Override
			public void onSegment(SegmentVisitor visitor) {
				for (final Room r : level.rooms) {
					collectOverlapRects(state, level, r, self, visitor, overlapRects);
				}
				for (final Shape i : level.items.getAll()) {
					// Items with priority 0 contribute no label frames.
					if (i.getPriority(level.building) == 0) {
						continue;
					}
					collectOverlapRects(state, level, i, self, visitor, overlapRects);
				}
				collectOverlapRects(state, level, level.labels, self, visitor, overlapRects);
			}
		};
	}

	/**
	 * For each label other than self whose view box meets state.view, visits six type 11 segments.
	 * They are built from the label's frame and position the first time the label is seen, then
	 * reused from overlapRects.
	 */
	private static void collectOverlapRects(Snapper.SnapState state, Level level, ItemGroup ig, StyledLabel self, Snapper.SegmentVisitor visitor,
			Map<StyledLabel, Snapper.Segment[]> overlapRects) {
		for (final StyledLabel l : ig.getLabels()) {
			if (l == self) {
				continue;
			}
			// only visible labels
			final BoundingBox b = l.getView(level.building);
			if (b == null || !b.intersectsBox(state.view)) {
				continue;
			}

			Snapper.Segment[] rectSegments = overlapRects.get(l);
			if (rectSegments == null) {
				rectSegments = new Snapper.Segment[6];
				final double[] frame = l.getFrameCorners();
				// Labels without frame corners are skipped and nothing is cached for them, so they
				// are checked again on the next call.
				if (frame == null) {
					continue;
				}
				final double[] position = l.getPosition();

				// Segments 0 and 2 pass through position plus and minus (frame[0], frame[1]);
				// segments 1 and 3 pass through position plus and minus (frame[2], frame[3]). The
				// last two pass through position itself. For example, frame (-2,1,2,1) yields
				// directions (4,0) and (0,2) through points at position offsets (-2,1), (2,1),
				// (2,-1) and (-2,-1), which outlines a 4 by 2 box around the label. The middle two
				// segments cross its center.
				rectSegments[0] = Snapper.createSegment(position[0] + frame[0], position[1] + frame[1], frame[2] - frame[0], frame[3] - frame[1], true, 11);
				rectSegments[1] = Snapper.createSegment(position[0] + frame[2], position[1] + frame[3], frame[0] + frame[2], frame[1] + frame[3], true, 11);
				rectSegments[2] = Snapper.createSegment(position[0] - frame[0], position[1] - frame[1], frame[2] - frame[0], frame[3] - frame[1], true, 11);
				rectSegments[3] = Snapper.createSegment(position[0] - frame[2], position[1] - frame[3], frame[0] + frame[2], frame[1] + frame[3], true, 11);
				rectSegments[4] = Snapper.createSegment(position[0], position[1], frame[2] - frame[0], frame[3] - frame[1], true, 11);
				rectSegments[5] = Snapper.createSegment(position[0], position[1], frame[0] + frame[2], frame[1] + frame[3], true, 11);
				overlapRects.put(l, rectSegments);
			}
			for (final Snapper.Segment s : rectSegments) {
				visitor.visit(s);
			}
		}
	}
}
