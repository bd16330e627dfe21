/*
 * Models an opening placed along a wall. The opening is described by an offset and width measured
 * along the wall, plus top and bottom heights above the floor. Its outline is cached in the inner
 * Shape class. Shape.update() lays the inner face line along the wall, clipped to the wall's
 * length. It then searches nearby room edges that cross the opening's normal rays to decide how
 * deep the outline reaches, and hands the placement to a type-specific drawing helper picked in
 * rebuild(). getGeometry() recomputes only while the inherited dirty flag is set, and setters,
 * drags and toggles raise it through markDirty(), which also reaches the wall and the dimension
 * tool. Two Sash objects drag the opening's ends, the Door itself acts as the tool that slides the
 * whole opening, and attributes are read from and written to a string map with version-dependent
 * defaults.
 */
package com.ml.planik.model;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ResizeCommand;
import com.ml.planik.attach.AbstractDragConstraint;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.attach.Snapper;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.DimensionTool;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.ConnectionUtil;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.furniture.AxisGuides;
import com.ml.planik.furniture.Bathtub;
import com.ml.planik.furniture.BedFigure;
import com.ml.planik.furniture.Cart;
import com.ml.planik.furniture.Elevator;
import com.ml.planik.furniture.SpringBase;
import com.ml.planik.furniture.SpringCoil;
import com.ml.planik.furniture.SpringDouble;
import com.ml.planik.furniture.SpringFlat;
import com.ml.planik.furniture.StairSymbol;
import com.ml.planik.furniture.StairsShape;
import com.ml.planik.furniture.WallOpening;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.c.measure.ValueCodec.IntPairCodec;
import com.ml.planik.c.measure.ValueCodec.NullCodec;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.primitives.ArrayDoubleList;
import de.lighti.clipper.Path;

/**
 * A door/window on a wall.
 */
public final class Door extends XmlElement implements Dimension.Anchor, Tool.TypedTool<Void>, com.ml.planik.model.Shape,
		ViewFactory, Toggleable, NamedItem, DimensionOptions {

	/** Available door types. */
	public enum Type {
		/**
		 * Arguments follow the constructor order: default width, default top, default height,
		 * label, hasLeaf, isWindow, isPocket, the three preference keys, then the default frame
		 * color.
		 */
		DOOR(80, 200, 200, R.string.door_door, true, false, false, "defDoorWidth", "defDoorHeight",
				"defDoorTop", 0xeeeeee),
		/**
		 * GARAGE_DOOR and ROLLER_DOOR share the same preference keys, so a stored default size for
		 * one also becomes the default for the other.
		 */
		GARAGE_DOOR(250, 200, 200, R.string.door_garage, true, false, false, "defGarageWidth",
				"defGarageHeight", "defGarageTop", 0x888888),
		ROLLER_DOOR(250, 200, 200, R.string.door_roller, true, false, false, "defGarageWidth",
				"defGarageHeight", "defGarageTop", 0x888888),
		HOLE(80, 200, 200, R.string.door_hole, false, false, false, "defDoorWidth", "defDoorHeight",
				"defDoorTop", 0xeeeeee),
		/**
		 * With top 200 and height 100, create() places a new window's bottom at 200 - 100 = 100
		 * unless preferences override it.
		 */
		WINDOW(90, 200, 100, R.string.door_window, false, true, false, "defWindowWidth",
				"defWindowHeight", "defWindowTop", 0xeeeeee),
		DOUBLE_DOOR(150, 200, 200, R.string.door_doubledoor, true, false, false, "defDoubleDoorWidth",
				"defDoubleDoorHeight", "defDoubleDoorTop", 0xeeeeee),
		/**
		 * SLIDING_DOOR and SLIDING_HUNG_DOOR use the same label and differ only in hasLeaf here;
		 * their drawing helpers differ in Shape.rebuild().
		 */
		SLIDING_DOOR(80, 200, 200, R.string.door_sliding, false, false, false, "defDoorWidth",
				"defDoorHeight", "defDoorTop", 0xeeeeee),
		SLIDING_HUNG_DOOR(80, 200, 200, R.string.door_sliding, true, false, false, "defDoorWidth",
				"defDoorHeight", "defDoorTop", 0xeeeeee),
		FOLDING_DOOR(80, 200, 200, R.string.door_folding, true, false, false, "defDoorWidth",
				"defDoorHeight", "defDoorTop", 0xeeeeee),
		DOUBLE_FOLDING_DOOR(80, 200, 200, R.string.door_doublefolding, true, false, false,
				"defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee),
		/**
		 * POCKET is the only constant with isPocket set; DOUBLE_POCKET leaves it false.
		 */
		POCKET(80, 200, 200, R.string.door_pocket, true, false, true, "defDoorWidth",
				"defDoorHeight", "defDoorTop", 0xeeeeee),
		DOUBLE_POCKET(80, 200, 200, R.string.door_doublepocket, true, false, false, "defDoorWidth",
				"defDoorHeight", "defDoorTop", 0xeeeeee);

		public final double defaultWidth;
		public final double defaultTop;
		public final double defaultHeight;
		public final int labelRes;
		public final boolean hasLeaf;
		public final boolean isWindow;
		public final boolean isPocket;
		/**
		 * Preference keys read by create() for the default width, height and top; several types
		 * share the door keys.
		 */
		public final String widthKey;
		public final String heightKey;
		public final String topKey;
		/**
		 * Used as the initial frameColor, as the fallback when loading, and to skip writing
		 * frameColor when it is unchanged.
		 */
		private final int defaultFrameColor;


		Type(final double defaultWidth, final double defaultTop, final double defaultHeight,
				final int labelRes, final boolean hasLeaf, final boolean isWindow,
				final boolean isPocket, final String widthKey, final String heightKey,
				final String topKey, final int defaultFrameColor) {
			this.defaultWidth = defaultWidth;
			this.defaultTop = defaultTop;
			this.defaultHeight = defaultHeight;
			this.labelRes = labelRes;
			this.hasLeaf = hasLeaf;
			this.isWindow = isWindow;
			this.isPocket = isPocket;
			this.widthKey = widthKey;
			this.heightKey = heightKey;
			this.topKey = topKey;
			this.defaultFrameColor = defaultFrameColor;
		}
	}

	/** A corner point of the opening outline. */
	public final class Side implements Snapper.Corner {

		/**
		 * inner selects the inner or outer coordinate array; index is the even offset of the
		 * corner's x, with y at index + 1.
		 */
		private final boolean inner;
		private final int index;


		private Side(final boolean inner, final int index) {
			this.inner = inner;
			this.index = index;
		}

		@Override
		public double getX() {
			return inner ? geometry.inner[index] : geometry.outer[index];
		}

		@Override
		public double getY() {
			return inner ? geometry.inner[index + 1] : geometry.outer[index + 1];
		}

		@Override
		public Snapper.Segment[] getSegments() {
			return new Snapper.Segment[] {};
		}

		@Override
		public int getKind() {
			return 8;
		}
	}

	/** A draggable end of the opening. */
	public final class Sash implements SnapTarget, Tool.TypedTool<Connector.Drag> {

		/**
		 * True for the end at the wall offset (inner[2..3], outer[2..3]); false for the end at
		 * offset + width (inner[0..1], outer[0..1]).
		 */
		public final boolean start;


		public Sash(final boolean start) {
			this.start = start;
		}

		/** Start of the jamb line of this end: its inner corner. */
		public double getX1() {
			return geometry.inner[start ? 2 : 0];
		}

		public double getY1() {
			return geometry.inner[start ? 3 : 1];
		}

		/** End of the jamb line of this end: its outer corner. */
		public double getX2() {
			return geometry.outer[start ? 2 : 0];
		}

		public double getY2() {
			return geometry.outer[start ? 3 : 1];
		}

		/** @return the middle of the jamb line {x, y}, where the sash marker is drawn. */
		public double[] getMarkerPoint() {
			return new double[] { (getX1() + getX2()) / 2, (getY1() + getY2()) / 2 };
		}

		@Override
		public boolean isCancellable() {
			return false;
		}

		@Override
		public int get(final int flags) {
			return 0;
		}

		@Override
		public int getType() {
			return 0;
		}

		/**
		 * A distance along the wall, not a coordinate: the offset for the start end, offset +
		 * width for the other.
		 */
		public double getOpenPosition() {
			return start ? getOffset() : getRight();
		}

		public double getInnerY() {
			return geometry.inner[start ? 3 : 1];
		}

		public double getInnerX() {
			return geometry.inner[start ? 2 : 0];
		}

		public double getOuterX() {
			return geometry.outer[start ? 2 : 0];
		}

		public double getOuterY() {
			return geometry.outer[start ? 3 : 1];
		}

		@Override
		public ColorPalette getHandle(final int flags) {
			return ColorPalette.NONE;
		}

		public double[] getCenter() {
			final int i = start ? 2 : 0;
			return new double[] { ((geometry.inner[i] + geometry.outer[i]) / 2),
					(geometry.inner[i + 1] + geometry.outer[i + 1]) / 2 };
		}

		/**
		 * Distance from p to this end's jamb segment, clamped to the segment so points beyond its
		 * ends measure to the nearest corner.
		 */
		public double getLeafPoint(final Position p) {
			final int i = start ? 2 : 0;
			return GeometryUtils.distanceToSegmentClamped(p.x, p.y, geometry.inner[i],
					geometry.inner[i + 1], geometry.outer[i], geometry.outer[i + 1]);
		}

		@Override
		public OpeningView[] getPanels() {
			return null;
		}

		@Override
		public void collectTargets(final Collection<SnapTarget> points,
				final Collection<SnapTarget> segments, final double maxX,
				final double maxY) {
		}

		@Override
		public Connector connect(final SnapTarget skip, final boolean forSnap,
				final Dimension except, final WallPiece exceptSide, final SnapMode snapMode) {
			// While snapping, a size-locked opening offers no sash target; otherwise the snap mode
			// decides.
			if (forSnap) {
				return isSizeLocked() ? null : snapMode.forSash(this);
			}
			// A size-locked end dragged along its own wall gets no connector, so it cannot resize.
			if (ConnectionUtil.isOnWall(Door.this, skip) && isSizeLocked()) {
				return null;
			}
			// When size is locked, the whole door moves from the inner corner unless it is also
			// move-locked; when unlocked, the end is resized by dimension.
			return isSizeLocked() ? (isMoveLocked() ? null
					: snapMode.forDoor(Door.this, getInnerX(), getInnerY(), except, exceptSide))
					: snapMode.forSashDimension(this, except, exceptSide);
		}

		@Override
		public void dragTo(final double x, final double y) {
			if (start) {
				// The right end must be read before setOffset() changes offset, so the start end
				// moves while the other end stays put. For example, offset 100 and width 80 give
				// end 180; dragging to 120 yields offset 120 and width 60.
				final double end = offset + width;
				setOffset(x);
				width = end - offset;
			} else {
				// Only the width changes for the far end: with offset 100, dragging to 200 gives
				// width 100.
				width = x - offset;
			}
			// markDirty() on the door also invalidates its dimension tool and wall.
			Door.this.markDirty();
		}

		@Override
		public List<Overlay> listHandles(final Model plan, final Level layout, final double handleSize) {
			return null;
		}

		@Override
		public void onPointer(final Connector.Drag drag, final double x, final double y) {
			// The projection gives a position along the wall, which is clamped to 0..wall length.
			// For example, on a 400-long wall, -5 becomes 0 and 410 becomes 400. A null projection
			// ignores the pointer.
			final double dp[] = drag.projectPoint(x, y);
			if (dp != null) {
				if (dp[0] < 0) {
					dp[0] = 0;
				}
				if (dp[0] > wall.getLength()) {
					dp[0] = wall.getLength();
				}
				dragTo(dp[0], dp[1]);
			}
		}

		@Override
		public void begin(final Model plan, final Level level, final Viewport viewport,
				final ArrayDoubleList gl) {
			// getGeometry() recomputes the outline first if it is dirty; the jamb's inner corner
			// and then its outer corner are appended as four doubles.
			final Shape geo = getGeometry(plan, level);
			if (start) {
				gl.add(geo.inner[2]);
				gl.add(geo.inner[3]);
				gl.add(geo.outer[2]);
				gl.add(geo.outer[3]);
			} else {
				gl.add(geo.inner[0]);
				gl.add(geo.inner[1]);
				gl.add(geo.outer[0]);
				gl.add(geo.outer[1]);
			}
		}

		@Override
		public void put(final int w, final int h) {
		}

		@Override
		public void attachTo(final Level layout, final Tool.ToolAction action) {
		}

		@Override
		public boolean isMergeableWith(final Tool tool) {
			// Drags of a sash merge only with the door that owns it.
			return tool == Door.this;
		}

		public PlanPart getPlanPart() {
			return wall;
		}

		public Door getDoor() {
			return Door.this;
		}

		@Override
		public Dimension[] getSelectedItems(final Model plan, final Level layout) {
			return null;
		}
	}

	/** Helper class to store the computed shape. */
	public final class Shape {

		/**
		 * Type-specific drawing helper chosen by rebuild(); update() gives it the placement and
		 * lets it draw the outline edges.
		 */
		public SpringBase impl;
		private com.ml.planik.view.dxf.Renderer viewRenderer;
		/**
		 * Outline polygon filled by impl.drawEdges() in update(); used for hit testing, emptiness
		 * and rendering.
		 */
		private final Path path = new Path(4);
		public final BoundingBox bounds = new BoundingBox();
		/**
		 * Index 0..1 holds the point at the far end (offset + clipped width), 2..3 the point at
		 * the offset; outer uses the same layout shifted along the wall normal.
		 */
		public final double[] inner = new double[4];
		public final double[] outer = new double[4];
		/** Other names of the inner and outer face lines (same arrays). */
		public final double[] firstLine = inner, secondLine = outer, edgeA = inner, edgeB = outer, coords = inner;
		/**
		 * Room edge whose crossing set the depth in the last update(); null when none was found
		 * within the allowed trim.
		 */
		private PlanPart hitWall;


		/**
		 * rebuild() switches on the door's type, so the type must be set before a Shape is
		 * constructed.
		 */
		Shape() {
			rebuild();
		}

		private void rebuild() {
			// Every Type except WINDOW is listed, so the default branch draws windows.
			switch (type) {
			case DOOR:
				impl = new SpringBase.SpringShort(Door.this, this);
				break;
			case DOUBLE_DOOR:
				impl = new SpringDouble(Door.this, this);
				break;
			case POCKET:
				impl = new WallOpening(Door.this, this);
				break;
			case DOUBLE_POCKET:
				impl = new SpringFlat(Door.this, this);
				break;
			case SLIDING_HUNG_DOOR:
				impl = new Cart(Door.this, this);
				break;
			case SLIDING_DOOR:
				impl = new Elevator(Door.this, this);
				break;
			case FOLDING_DOOR:
				impl = new StairsShape(Door.this, this);
				break;
			case DOUBLE_FOLDING_DOOR:
				impl = new SpringCoil(Door.this, this);
				break;
			case GARAGE_DOOR:
				impl = new BedFigure(Door.this, this);
				break;
			case ROLLER_DOOR:
				impl = new Bathtub(Door.this, this);
				break;
			case HOLE:
				impl = new AxisGuides(Door.this, this);
				break;
			default:
				impl = new StairSymbol(Door.this, this);
				break;
			}
		}

		/**
		 * The inner face is tested first, so a point near both faces gets its inner-face distance.
		 * Points inside the outline return 0, with the cheap bounds test guarding the polygon
		 * test. Otherwise the nearer face distance is returned even when it exceeds maxDistance.
		 */
		public double distanceTo(final Position p, final double maxDistance) {
			final double d1 = GeometryUtils.distanceToSegmentClamped(p.x, p.y, inner[0], inner[1],
					inner[2], inner[3]);
			if (d1 < maxDistance) {
				return d1;
			}
			final double d2 = GeometryUtils.distanceToSegmentClamped(p.x, p.y, outer[0], outer[1],
					outer[2], outer[3]);
			if (d2 < maxDistance) {
				return d2;
			}
			if (bounds.containsPoint(p)
					&& GeometryUtils.isInsidePolygon(path, PointSource.PointConverter.LONG_POINT, p.x, p.y)) {
				return 0;
			}
			return Math.min(d1, d2);
		}

		public boolean isEmpty() {
			return path.isEmpty();
		}

		/**
		 * The renderer is created on first use and reused while isReady() reports true; otherwise
		 * the current path is drawn into it. update() calls reset() on it after recomputing.
		 */
		public com.ml.planik.view.dxf.Renderer getRenderer(final Canvas2 canvas) {
			if (viewRenderer == null) {
				viewRenderer = new com.ml.planik.view.dxf.Renderer(canvas, 0, false, Canvas2.DrawLayer.SYMBOLS);
			}
			if (viewRenderer.isReady(canvas)) {
				return viewRenderer;
			}
			PolygonUtil.drawPolygon(viewRenderer, path);
			return viewRenderer;
		}

		/**
		 * Recomputes the outline from the wall direction et and its perpendicular en; et.length is
		 * used as the wall length throughout.
		 */
		void update(final Model plan, final Level level) {
			path.clear();
			bounds.reset();
			impl.markDirty();
			final Vector et = wall.getDirection();
			final Vector en = et.perpendicular();
			// The opening lies entirely off the wall when it starts at or past the wall's end, or
			// ends at or before its start.
			if (offset >= et.length || (offset + width <= 0)) {
				/* Out of wall, shrink to zero. */
				ORIGIN.setXY(wall.getStartX(), wall.getStartY());
				ORIGIN.moveAlong(et, offset);
				inner[2] = ORIGIN.x;
				inner[3] = ORIGIN.y;
				ORIGIN.moveAlong(et, width);
				inner[0] = ORIGIN.x;
				inner[1] = ORIGIN.y;
				// Placed with depth 0 at the collapsed start point.
				impl.setPlacement(width, 0, inner[2], inner[3], et, en);
				hitWall = null;
				return;
			}
			double w;
			// Clips the width to the wall. On a 300-long wall, offset 250 and width 80 give w =
			// 50; offset -20 and width 80 give w = 60 starting at 0; offset -20 and width 400 give
			// 320 - 20 = 300.
			if (offset + width > et.length) {
				w = et.length - offset;
			} else {
				w = width;
			}
			if (offset < 0) {
				w = w + offset;
			}
			ORIGIN.setXY(wall.getStartX(), wall.getStartY());
			// A negative offset starts the visible part at the wall's start.
			ORIGIN.moveAlong(et, offset < 0 ? 0 : offset);
			inner[2] = ORIGIN.x;
			inner[3] = ORIGIN.y;
			ORIGIN.moveAlong(et, w);
			inner[0] = ORIGIN.x;
			inner[1] = ORIGIN.y;
			final double thickness = wall.getThickness();
			hitWall = null;
			// Reach of the search for a wall crossing the opening's sides.
			final double len = 120 + thickness;
			final double nx = en.x * len;
			final double ny = en.y * len;
			double iw0 = 2;
			double ow0 = 2;
			// Only Wall2 walls are searched; any other wall keeps both fractions at 2, so the
			// depth falls back to the wall's own thickness.
			if (wall instanceof Wall2) {
				final Wall2 wall2 = (Wall2) wall;
				// Only rooms whose outline comes within 1 unit of the wall's view box are
				// examined.
				final BoundingBox area = wall2.createViewShape(plan);
				for (final Room r : level.rooms) {
					if (area.intersectsBoxWithMargin(r.getOutlinePoints(), 1)) {
						for (final Wall2 r2 : r.edges) {
							// Skips the wall itself and edges joined end-to-start with it, whose
							// crossings at the shared corner would trim the opening to nothing.
							if (r2 == wall || wall2.start == r2.end || wall2.end == r2.start) {
								continue;
							}
							// Edges whose absolute cosine with the wall direction is 0.4 or less,
							// close to perpendicular, are not considered for trimming.
							if (!(Math.abs(GeometryUtils.cosineBetween(r2.dx, r2.dy, 0, 0, wall2.dx, wall2.dy)) > 0.4)) {
								continue;
							}
							// Cross product of the edge direction and the ray; near zero means
							// they are parallel and have no single crossing.
							final double den = (r2.end.posX - r2.start.posX) * ny - (r2.end.posY - r2.start.posY) * nx;
							if (GeometryUtils.isNearZero(den)) {
								continue;
							}
							// t1 is where the ray from the start corner (inner[2..3]) meets the
							// edge, as a fraction of the edge; 0.0001 of tolerance keeps crossings
							// exactly at edge ends.
							final double t1 = ((r2.start.posY - inner[3]) * nx - (r2.start.posX - inner[2]) * ny) / den;
							if (t1 >= -0.0001 && t1 <= 1.0001) {
								// m1 is the crossing's fraction along the ray; the smallest
								// non-negative one is kept as the start side's depth.
								final double m1 = ((r2.start.posY - inner[3]) * (r2.end.posX - r2.start.posX) - (r2.start.posX - inner[2])
										* (r2.end.posY - r2.start.posY))
										/ den;
								if (m1 >= -0.0001 && m1 < iw0) {
									iw0 = m1;
									// hitWall records the edge of whichever side last found a
									// nearer crossing.
									hitWall = r2;
								}
							}
							// The same test for the ray from the far corner (inner[0..1]); the
							// result sets the depth of outer[0..1].
							final double t2 = ((r2.start.posY - inner[1]) * nx - (r2.start.posX - inner[0]) * ny) / den;
							if (t2 >= -0.0001 && t2 <= 1.0001) {
								final double m2 = ((r2.start.posY - inner[1]) * (r2.end.posX - r2.start.posX) - (r2.start.posX - inner[0])
										* (r2.end.posY - r2.start.posY))
										/ den;
								if (m2 >= -0.0001 && m2 < ow0) {
									ow0 = m2;
									hitWall = r2;
								}
							}
						}
					}
				}
			}
			double maxTrim;
			// maxTrim is the deepest allowed reach as a fraction of len: the wall's own thickness,
			// plus the hit edge's thickness unless that edge is fixed. With thickness 20, len 140
			// and a non-fixed 10-thick hit, it is 30 / 140 ≈ 0.214.
			if (hitWall == null || hitWall.isFixed()) {
				maxTrim = thickness / len;
			} else {
				maxTrim = (thickness + hitWall.getThickness()) / len;
			}
			// Crossings beyond the allowed reach on both sides count as no hit, and the depth
			// returns to the wall's own thickness.
			if (iw0 > maxTrim && ow0 > maxTrim) {
				// have not hit walls
				maxTrim = thickness / len;
				hitWall = null;
			}
			// With no hits, both fractions become 20 / 140, so the outer face lies 20 units out,
			// exactly one wall thickness. With iw0 = 0.1 and ow0 = 2, depth is 0.1, and the far
			// side also takes 0.1, i.e. 14 units.
			double depth = Math.min(iw0, ow0);
			if (depth > maxTrim) {
				depth = maxTrim;
			}
			if (iw0 > maxTrim) {
				iw0 = depth;
			}
			if (ow0 > maxTrim) {
				ow0 = depth;
			}
			// Each outer corner is its inner corner moved along the normal by its own trimmed
			// fraction, so the two sides may differ in depth.
			outer[0] = inner[0] + ow0 * nx;
			outer[1] = inner[1] + ow0 * ny;
			outer[2] = inner[2] + iw0 * nx;
			outer[3] = inner[3] + iw0 * ny;
			if (viewRenderer != null) {
				viewRenderer.reset();
			}
			// The helper is placed at half depth from the start corner, with width w and depth len
			// * depth in plan units.
			final double half = 0.5 * depth;
			impl.setPlacement(w, len * depth, inner[2] + half * nx, inner[3] + half * ny, et, en);
			// The helper draws the outline into path, then bounds is filled from that path.
			impl.drawEdges(path, et, en, inner, outer, ORIGIN);
			PolygonUtil.drawPath(path, bounds);
		}

		public Sash getSashB() {
			return sashB;
		}

		public Sash getSashA() {
			return sashA;
		}

		public Path getPath() {
			return path;
		}

		public PlanPart getHitWall() {
			return hitWall;
		}

		public PlanPart getPart() {
			return wall;
		}
	}

	/**
	 * Scratch point shared by all Door instances and overwritten on each use in update() and
	 * onPointer(); its value only holds right after it is set.
	 */
	private static final Position ORIGIN = new Position(0, 0);
	/** Door color. */
	public int color = 0xeeeeee;
	/** Color of the inner sill. */
	public int sillInColor = 0xeeeeee;
	/** Color of the outer sill. */
	public int sillOutColor = 0xeeeeee;
	/** Color of the door handles. */
	public int handleColor = 0x888888;
	private Type type;
	/**
	 * sashA drags the end at the offset, sashB the end at offset + width.
	 */
	private final Sash sashA, sashB;
	public int frameColor;
	public boolean mirrorX, mirrorY;
	private boolean lockSize;
	private boolean lockMove;
	private int sillIn;
	private String note, tag;
	/** Style index, cycles through 0..2. */
	public int style;
	public int leafStyle;
	public boolean closed;
	/** Display as arches. */
	public boolean arch;
	/** Wall color style of the opening. */
	public int wallColor;
	/**
	 * Inner start and far corners, then outer start and far corners, as offsets into the
	 * coordinate arrays.
	 */
	public final Side[] sides = new Side[] { new Side(true, 0), new Side(true, 2),
			new Side(false, 0), new Side(false, 2) };
	/** Distance between the start of the wall and the start of the windows. */
	private double offset;
	/**
	 * top and bottom are heights above the floor; width is measured along the wall.
	 */
	private double bottom, top, width;
	private PlanPart wall;
	/** Shape cache. */
	private final Shape geometry;
	/**
	 * Dimension tool last created by getSelectedItems(); markDirty() forwards to it when present.
	 */
	private DimensionTool renderer;


	/**
	 * Create a door, pocket or window.
	 * 
	 * @param id
	 *            ID of the door
	 * @param type
	 *            door type, a window if null
	 * @param wall
	 *            the wall with the door
	 * @param width
	 *            width
	 * @param offset
	 *            offset from the wall start position
	 * @param top
	 *            opening top coordinate above floor
	 * @param bottom
	 *            opening bottom coordinate above floor
	 * @param style
	 *            style index
	 */
	public Door(final int id, final Type type, final PlanPart wall, final double width,
			final double offset, final double top, final double bottom, final int style) {
		super(id);
		// type must be assigned before new Shape(), whose rebuild() reads it; a null type becomes
		// WINDOW.
		this.type = type == null ? Type.WINDOW : type;
		this.wall = wall;
		this.width = width;
		this.offset = offset;
		this.top = top;
		this.bottom = bottom;
		this.style = style;
		this.geometry = new Shape();
		sashA = new Sash(true);
		sashB = new Sash(false);
		this.frameColor = this.type.defaultFrameColor;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param idGen
	 *            generator of the new ID
	 */
	public Door(final Door type2copy, final PlanPart wall, final IdGenerator idGen) {
		// Takes a new id and possibly another wall, then copies every other setting field by
		// field.
		this(idGen.next(), type2copy.type, wall, type2copy.width, type2copy.offset, type2copy.top,
				type2copy.bottom, type2copy.style);
		this.arch = type2copy.arch;
		this.mirrorX = type2copy.mirrorX;
		this.mirrorY = type2copy.mirrorY;
		this.lockSize = type2copy.lockSize;
		this.lockMove = type2copy.lockMove;
		this.sillIn = type2copy.sillIn;
		this.leafStyle = type2copy.leafStyle;
		this.closed = type2copy.closed;
		this.frameColor = type2copy.frameColor;
		this.wallColor = type2copy.wallColor;
		this.color = type2copy.color;
		this.sillInColor = type2copy.sillInColor;
		this.sillOutColor = type2copy.sillOutColor;
		this.handleColor = type2copy.handleColor;
		this.note = type2copy.note;
		this.tag = type2copy.tag;
	}

	/**
	 * Creates a door from stored attributes.
	 */
	public Door(final PlanPart wall, final Map<String, String> atts, final IdGenerator idGen) {
		// Files up to version 103 get fresh ids. Missing numbers parse as zero, and a missing type
		// becomes WINDOW. Flags are true only for the string "1", matching what
		// collectAttributes() writes.
		this(Model.version <= 103 ? idGen.next() : resolveId(atts, idGen), parseType(atts.get("type")), wall,
				GeometryUtils.parseDoubleOrZero(atts.get("width")),
				GeometryUtils.parseDoubleOrZero(atts.get("offset")),
				resolveTop(GeometryUtils.parseDoubleOrZero(atts.get("top")), atts.get("type")),
				resolveBottom(GeometryUtils.parseDoubleOrZero(atts.get("bottom")), atts.get("type")),
				GeometryUtils.parseIntOrZero(atts.get("style")));
		this.mirrorX = "1".equals(atts.get("mx"));
		this.mirrorY = "1".equals(atts.get("my"));
		this.lockSize = "1".equals(atts.get("lockSize"));
		this.lockMove = "1".equals(atts.get("lockMove"));
		this.sillIn = GeometryUtils.parseIntOrZero(atts.get("sillIn"));
		this.leafStyle = GeometryUtils.parseIntOrZero(atts.get("leafStyle"));
		this.closed = "1".equals(atts.get("closed"));
		this.arch = "1".equals(atts.get("arch"));
		this.wallColor = GeometryUtils.parseIntOrZero(atts.get("wallColor"));
		// type here is the field already set by the delegated constructor. Colors fall back to the
		// same defaults that collectAttributes() omits.
		this.frameColor = GeometryUtils.parseHexOr(atts.get("frameColor"), type.defaultFrameColor);
		this.color = GeometryUtils.parseHexOr(atts.get("color"), 0xeeeeee);
		this.sillInColor = GeometryUtils.parseHexOr(atts.get("sillInColor"), 0xeeeeee);
		this.sillOutColor = GeometryUtils.parseHexOr(atts.get("sillOutColor"), 0xeeeeee);
		this.handleColor = GeometryUtils.parseHexOr(atts.get("handleColor"), 0x888888);
		this.note = atts.get("note");
		this.tag = atts.get("tag");
	}

	/** Resolves a stored top of 0 depending on the file version. */
	private static double resolveTop(final double top, final String type) {
		// From version 101, a stored top of 0 stays 0; older files take the type's default, e.g.
		// 200 for WINDOW.
		double actualTop = top;
		if (actualTop == 0) {
			if (Model.version >= 101) {
				actualTop = 0;
			} else {
				actualTop = parseType(type).defaultTop;
			}
		}
		return actualTop;
	}

	/** Resolves a stored bottom of 0 for files before version 101 to the type's default sill height. */
	private static double resolveBottom(final double bottom, final String type) {
		// For WINDOW this gives 200 - 100 = 100; for DOOR, 200 - 200 = 0.
		if (bottom == 0 && Model.version < 101) {
			final Type t = parseType(type);
			return t.defaultTop - t.defaultHeight;
		}
		return bottom;
	}

	private static Type parseType(final String typeName) {
		// Type.valueOf throws IllegalArgumentException for a name that is not a constant.
		return typeName == null ? Type.WINDOW : Type.valueOf(typeName);
	}

	/**
	 * Creates a door with the default size taken from the preferences.
	 */
	public static Door create(final Type type, final PlanPart wall, final double offset,
			final Preferences prefs) {
		// Preference values that are zero or negative fall back to the type defaults. The bottom
		// is top minus height, so a default DOOR spans 0 to 200.
		final double width = prefs.getFloat(type.widthKey, (float) type.defaultWidth);
		final double height = prefs.getFloat(type.heightKey, (float) type.defaultHeight);
		final double top = prefs.getFloat(type.topKey, (float) type.defaultTop);
		return new Door(IdGenerator.DEFAULT.next(), type, wall, width <= 0d ? type.defaultWidth : width,
				offset, top, top - (height <= 0d ? type.defaultHeight : height), 0);
	}

	@Override
	public int countItems() {
		return -1;
	}

	@Override
	public boolean allowsZero(final int item) {
		return false;
	}

	@Override
	public double getValueAt(final int item) {
		return this.getWidth();
	}

	/**
	 * Returns the height of the archway (0 if there is no archway).
	 */
	public double getArchHeight(final double width) {
		// Capped by both the opening height and half the width. Width 80 on a 200-high opening
		// gives 40, a semicircle; width 500 gives 200.
		return arch ? Math.min(top - bottom, width / 2) : 0;
	}

	@Override
	public boolean isOn() {
		return true;
	}

	@Override
	public int getDimensionCount() {
		return 1;
	}

	@Override
	public int get(final int flags) {
		return 0;
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(final com.ml.planik.model.Shape el, final int hint) {
		return new ResizeCommand(el, hint);
	}

	@Override
	public com.ml.planik.model.Shape.Renderer createView(final Model plan, final Preferences prefs, final int hint) {
		// Both sash handles start at their positions along the wall, and the constraint reads the
		// current width as its position.
		return new AbstractDragConstraint(new Connector.MoveHistory(), plan, SnapMode.Handles.handleFor(sashA),
				SnapMode.Handles.handleFor(sashB), sashA.getOpenPosition(), 0, sashB.getOpenPosition(),
				0, 0, prefs) {

			@Override
			protected double getPosition() {
				return Door.this.getWidth();
			}
		};
	}

	@Override
	public BoundingBox getBounds(final Model plan, final Level item) {
		return getGeometry(plan, item).bounds;
	}

	@Override
	public List<Overlay> listHandles(final Model plan, final Level layout, final double handleSize) {
		// Capacity 3 covers both sash markers and the helper's marker.
		List<Overlay> rc = new ArrayList<Overlay>(3);
		// Size-locked openings show no end handles.
		if (!lockSize) {
			rc.add(new MarkerOverlay(sashA));
			rc.add(new MarkerOverlay(sashB));
		}
		final SpringBase impl = getGeometry(plan, layout).impl;
		// The helper's marker appears only after a completed update and when the helper reports a
		// valid shape.
		if (!impl.isDirty() && impl.isValid()) {
			final Position c = impl.getShape();
			rc.add(new MarkerOverlay(c.x, c.y));
		}
		return rc;
	}

	@Override
	public void dragTo(final double x, final double y) {
		// x is the new offset along the wall; the whole opening shifts and keeps its width.
		setOffset(x);
		wall.markDirty();
	}

	@Override
	public void begin(final Model plan, final Level level, final Viewport viewport, final ArrayDoubleList gl) {
		// The eight values trace the outline in order: inner far, inner start, outer start, outer
		// far.
		final Shape geo = getGeometry(plan, level);
		gl.add(geo.inner[0]);
		gl.add(geo.inner[1]);
		gl.add(geo.inner[2]);
		gl.add(geo.inner[3]);
		gl.add(geo.outer[2]);
		gl.add(geo.outer[3]);
		gl.add(geo.outer[0]);
		gl.add(geo.outer[1]);
	}

	@Override
	public void put(final int w, final int h) {
	}

	@Override
	public void attachTo(final Level layout, final Tool.ToolAction action) {
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	public void setType(final Type type) {
		this.type = type;
		// Only HOLE offers the arch property, so any other type drops it.
		if (type != Type.HOLE) {
			arch = false;
		}
		// A new helper is picked for the new type; setting dirty directly makes the next
		// getGeometry() recompute without notifying the wall.
		geometry.rebuild();
		dirty = true;
	}

	public Type getDoorType() {
		return type;
	}

	public void setWall(final PlanPart wall) {
		this.wall = wall;
	}

	public void refreshIn(final BoundingBox area, final Model plan, final Level level) {
		// An already dirty door will be recomputed anyway.
		if (dirty) {
			return;
		}
		final Shape geo = getGeometry(plan, level);
		// An opening fully off the wall has an empty path and no meaningful bounds, so its
		// collapsed point is tested instead.
		if (geo.isEmpty()) {
			if (area.containsXY(geo.inner[0], geo.inner[1])) {
				markDirty();
			}
		} else if (geo.bounds.intersectsBox(area)) {
			markDirty();
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(final String note) {
		this.note = note;
	}

	@Override
	public String getTag() {
		return tag;
	}

	public void setTag(final String tag) {
		this.tag = tag;
	}

	public int getSillIn() {
		return sillIn;
	}

	/**
	 * Names match the keys produced by collectProperties(). The value must be an Integer or
	 * Boolean as cast, and unknown names are ignored. Only SLIDING_HUNG_DOOR is redrawn here.
	 */
	public void setProperty(final String name, final Object value) {
		if ("sillIn".equals(name)) {
			sillIn = (Integer) value;
		}
		if ("leaf".equals(name)) {
			leafStyle = (Integer) value;
		}
		if ("closed".equals(name)) {
			closed = (Boolean) value;
		}
		if ("arch".equals(name)) {
			arch = (Boolean) value;
		}
		if ("wallColorStyle".equals(name)) {
			wallColor = (Integer) value;
		}
		if ("frameColor".equals(name)) {
			frameColor = (Integer) value;
		}
		if ("color".equals(name)) {
			color = (Integer) value;
		}
		if ("sillInColor".equals(name)) {
			sillInColor = (Integer) value;
		}
		if ("sillOutColor".equals(name)) {
			sillOutColor = (Integer) value;
		}
		if ("handleColor".equals(name)) {
			handleColor = (Integer) value;
		}
		if (type == Type.SLIDING_HUNG_DOOR) {
			markDirty();
		}
	}

	@Override
	public void onPointer(final Void arg, double x, final double y) {
		// The pointer is projected onto the wall, and the door is centred on it by taking half the
		// width from the projected position.
		final Position p = wall.offsetPoint(ORIGIN.setXY(x, y), false);
		double offset = GeometryUtils.crossOfPoints(p, wall.getPoint()) - width / 2;
		final double max = wall.getLength();
		// A projection before the wall start or past its end pins the door to that end.
		if (p.scale < 0) {
			offset = 0;
		}
		if (p.scale > 1) {
			offset = max - width;
		}
		// On a 400-long wall with width 80, a projection at 30 gives -10, clamped to 0; one at 390
		// gives 350, and 350 + 80 > 400 moves it back to 320.
		if (offset < 0) {
			offset = 0;
		}
		setOffset(offset + width > max ? max - width : offset);
		// the wall's doors stay in their order along it (previousItem, nextItem, Clone door's gaps)
		wall.getItemIndex().reindex();
		wall.markDirty();
	}

	/**
	 * Collect property fields.
	 */
	public void collectProperties(final ArrayList<Property> list) {
		// HOLE gets the arch only, WINDOW its sill settings, and every other type the closed flag
		// and color, plus the leaf style where listed.
		switch (type) {
		case HOLE:
			list.add(new Property(ValueType.BOOL, "arch", arch, R.string.door_arch,
					new NullCodec()));
			break;
		case DOOR:
		case DOUBLE_DOOR:
		case DOUBLE_POCKET:
		case POCKET:
		case SLIDING_DOOR:
		case SLIDING_HUNG_DOOR:
			list.add(new Property(ValueType.SELECT_ONE, "leaf", leafStyle, R.string.door_door_style,
					new IntPairCodec(R.array.doorStyleLabels, R.array.doorStyleValues)));
			// fall through: these types also get the closed and color properties
		case FOLDING_DOOR:
		case DOUBLE_FOLDING_DOOR:
		case GARAGE_DOOR:
		case ROLLER_DOOR:
			list.add(new Property(ValueType.BOOL, "closed", closed, R.string.door_closed,
					new NullCodec()));
			list.add(new Property(ValueType.COLOR, "color", color, R.string.door_color,
					new NullCodec()));
			break;
		case WINDOW:
			list.add(new Property(ValueType.SELECT_ONE, "sillIn", sillIn,
					R.string.door_window_sill_in, new IntPairCodec(R.array.sillInLabels,
							R.array.sillInValues)));
			list.add(new Property(ValueType.COLOR, "sillInColor", sillInColor,
					R.string.door_color_sill_in, new NullCodec()));
			list.add(new Property(ValueType.COLOR, "sillOutColor", sillOutColor,
					R.string.door_color_sill_out, new NullCodec()));
			break;
		default:
			break;
		}
		// Handle color is offered only for the listed types with handles; garage, roller, hole and
		// window openings get none.
		switch (type) {
		case DOOR:
		case DOUBLE_DOOR:
		case POCKET:
		case DOUBLE_POCKET:
		case SLIDING_HUNG_DOOR:
		case SLIDING_DOOR:
		case FOLDING_DOOR:
		case DOUBLE_FOLDING_DOOR:
			list.add(new Property(ValueType.COLOR, "handleColor", handleColor,
					R.string.door_color_handle, new NullCodec()));
			break;
		default:
			break;
		}
		// Every type except HOLE, POCKET and DOUBLE_POCKET gets a frame color.
		switch (type) {
		case WINDOW:
		case DOOR:
		case DOUBLE_DOOR:
		case SLIDING_HUNG_DOOR:
		case SLIDING_DOOR:
		case FOLDING_DOOR:
		case DOUBLE_FOLDING_DOOR:
		case GARAGE_DOOR:
		case ROLLER_DOOR:
			list.add(new Property(ValueType.COLOR, "frameColor", frameColor,
					R.string.door_color_frame, new NullCodec()));
			break;
		default:
			break;
		}
		// Every type gets the wall color style.
		list.add(new Property(ValueType.SELECT_ONE, "wallColorStyle", wallColor,
				R.string.door_opening_wall_style, new IntPairCodec(R.array.doorOpeningStyleLabels,
						R.array.doorOpeningStyleValues)));
	}

	@Override
	public void collectAttributes(final Map<String, String> atts) {
		atts.put("name", "door");
		atts.put("width", GeometryUtils.formatDefault(width));
		atts.put("offset", GeometryUtils.formatDefault(offset));
		atts.put("top", GeometryUtils.formatDefault(top));
		atts.put("bottom", GeometryUtils.formatDefault(bottom));
		// Flags are written as "1" or an empty string, which the loading constructor reads back as
		// false.
		atts.put("mx", mirrorX ? "1" : "");
		atts.put("my", mirrorY ? "1" : "");
		atts.put("type", type.name());
		atts.put("lockSize", lockSize ? "1" : "");
		atts.put("lockMove", lockMove ? "1" : "");
		atts.put("sillIn", GeometryUtils.intToString(sillIn));
		atts.put("style", GeometryUtils.intToString(style));
		atts.put("leafStyle", GeometryUtils.intToString(leafStyle));
		atts.put("closed", closed ? "1" : "");
		atts.put("arch", arch ? "1" : "");
		atts.put("wallColor", GeometryUtils.intToString(wallColor));
		// Colors equal to their defaults are left out; loading falls back to the same defaults, so
		// the values round-trip.
		if (color != 0xeeeeee) {
			atts.put("color", GeometryUtils.toHex(color));
		}
		if (frameColor != type.defaultFrameColor) {
			atts.put("frameColor", GeometryUtils.toHex(frameColor));
		}
		if (sillInColor != 0xeeeeee) {
			atts.put("sillInColor", GeometryUtils.toHex(sillInColor));
		}
		if (sillOutColor != 0xeeeeee) {
			atts.put("sillOutColor", GeometryUtils.toHex(sillOutColor));
		}
		if (handleColor != 0x888888) {
			atts.put("handleColor", GeometryUtils.toHex(handleColor));
		}
		atts.put("note", note);
		atts.put("tag", tag);
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(final double offset) {
		// Only a real change clears the wall's cache and marks the door dirty, so repeated drags
		// to the same spot cost nothing.
		final boolean dirty = offset != this.offset;
		this.offset = offset;
		if (dirty) {
			wall.clearCache();
			markDirty();
		}
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(final double width) {
		// Always marks dirty, even when the width is unchanged.
		this.width = width;
		markDirty();
	}

	public double getHeightAbove(final double margin) {
		// The argument is passed as the width to getArchHeight(). Width 80 and height 200 with an
		// arch give 200 - 40 = 160.
		return top - bottom - getArchHeight(margin);
	}

	public double getRight() {
		return offset + width;
	}

	public double getTop() {
		return top;
	}

	/** Returns whether the top was changed. */
	public boolean setTop(final double top) {
		// A changed top clears the wall's cache but does not mark the door dirty.
		final boolean dirty = top != this.top;
		this.top = top;
		if (dirty) {
			wall.clearCache();
		}
		return dirty;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(final double bottom) {
		// Changes no cache and marks nothing dirty.
		this.bottom = bottom;
	}

	/**
	 * Returns the area of the opening of the given {@code width} below the height {@code top}, including the
	 * part of the arch below it.
	 */
	public final double getOpenArea(final double width, final double top) {
		// Nothing is open when the opening's top is at or below the floor, or its bottom is at or
		// above the limit.
		if (this.top <= 0 || this.bottom >= top) {
			return 0;
		}
		double area = 0;
		final double margin = getArchHeight(width);
		// The rectangle runs from the floor-clamped bottom up to the limit or the arch's springing
		// line. Width 80, 0..200 with a 40 arch and limit 250 gives 160 * 80 = 12800.
		area = (Math.min(top, this.top - margin) - Math.max(0, bottom)) * width;
		if (area < 0) {
			area = 0;
		}
		/* Arch area */
		if (margin != 0 && !(this.top - margin >= top) && !(this.top <= 0)) {
			final double arch;
			if (this.top - margin < 0) {
				/* Part of arch */
				arch = GeometryUtils.circularSegmentArea(width / 2, margin, this.top);
			} else {
				/* Complete arch */
				arch = margin * width * Math.PI / 4;
			}
			area += arch;
			if (this.top > top) {
				// When the top passes the limit, the circular segment above the limit is
				// subtracted.
				area -= GeometryUtils.circularSegmentArea(width / 2, margin, this.top - top);
			}
		}
		return area;
	}

	/**
	 * Returns the width of an opening of {@code openingWidth} at {@code height} above its bottom, narrowed
	 * within the arch; 0 outside the opening.
	 */
	public double getClearance(final double openingWidth, final double height) {
		// height is measured from the bottom; outside 0..top - bottom the clearance is 0.
		if (height < 0 || height > top - bottom) {
			return 0;
		}
		if (!arch) {
			return openingWidth;
		}
		final double margin = getArchHeight(openingWidth);
		final double archHeight = top - bottom - margin;
		if (height <= archHeight) {
			return openingWidth;
		}
		// Width 80 and height 0..200 with an arch give margin 40 and a springing line at 160. At
		// height 180, yDist is 20, 1 - 400 / 1600 = 0.75, and the result is 80 * √0.75 ≈ 69.3.
		final double yDist = height - archHeight;
		/* Elliptic arch: x = width * sqrt(1 - (y / archRadius) ^ 2). */
		final double result = 1 - (yDist * yDist) / margin / margin;
		return result > 0 ? openingWidth * Math.sqrt(result) : 0;
	}

	/**
	 * Marks the door, its dimension tool and its wall as changed.
	 */
	@Override
	public void markDirty() {
		// The wall is notified too, since its drawing depends on its openings.
		super.markDirty();
		if (renderer != null) {
			renderer.markDirty();
		}
		wall.markDirty();
	}

	@Override
	public boolean isSizeLocked() {
		return lockSize;
	}

	@Override
	public void setMoveLocked(final boolean value) {
		lockMove = value;
	}

	@Override
	public void setSizeLocked(final boolean value) {
		this.lockSize = value;
	}

	@Override
	public void setRotationLocked(final boolean value) {
	}

	/** An opening turns with its wall only. */
	@Override
	public boolean isRotationLocked() {
		return false;
	}

	@Override
	public com.ml.planik.model.Shape.LockState getState(final int item) {
		// The state follows the size lock alone.
		return lockSize ? com.ml.planik.model.Shape.LockState.LOCKED : com.ml.planik.model.Shape.LockState.OK;
	}

	@Override
	public void collectChildren(final Map<String, Collection<? extends XmlElement>> map) {
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	public boolean hasChildren() {
		return false;
	}

	@Override
	public ColorPalette getHandle(final int tag) {
		return ColorPalette.NONE;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public void toggle() {
		// Cycles 0 → 1 → 2 → 0.
		style++;
		if (style > 2) {
			style = 0;
		}
		markDirty();
	}

	@Override
	public boolean isMoveLocked() {
		return lockMove;
	}

	@Override
	public HitResult getStyle2() {
		return null;
	}

	@Override
	public boolean isMergeableWith(final Tool tool) {
		return false;
	}

	/** Returns whether any value was changed. */
	public boolean setMirror(final boolean mx, final boolean my) {
		// Only the helper is marked dirty on a change, not the door or its wall.
		final boolean rc = mirrorX != mx || mirrorY != my;
		mirrorX = mx;
		mirrorY = my;
		if (rc) {
			geometry.impl.markDirty();
		}
		return rc;
	}

	/**
	 * Returns whether the position along the wall lies within the opening.
	 */
	public boolean contains(final double pos) {
		// Both ends are inclusive: offset 100 and width 80 contain 100 and 180.
		return pos >= offset && pos <= offset + width;
	}

	public Shape getGeometry(final Model plan, final Level level) {
		// plan and level are needed because update() scans the level's rooms; the flag is cleared
		// after the recompute.
		if (dirty) {
			geometry.update(plan, level);
		}
		dirty = false;
		return geometry;
	}

	@Override
	public Model.Unit getDimensionUnit(final int corner) {
		return null;
	}

	public PlanPart getWall() {
		return wall;
	}

	@Override
	public Dimension[] getSelectedItems(final Model plan, final Level layout) {
		// Each call creates a new tool and keeps it, so markDirty() reaches the latest one.
		return new DimensionTool[] { renderer = new DimensionTool(this, plan, layout) };
	}
}
