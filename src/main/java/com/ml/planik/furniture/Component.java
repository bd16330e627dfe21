package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.FillPattern;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Vector;
import com.ml.planik.model.XmlElement;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PlanView.ColorRole;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.draw.PointRing;
import com.ml.planik.view.dxf.CircleMarker;
import com.ml.planik.view.dxf.DxfWriter.LineStyle;
import com.ml.planik.view.dxf.Drawable;
import com.ml.planik.view.dxf.Fill;
import com.ml.planik.view.dxf.Gradient;
import com.ml.planik.view.dxf.ImageItem;
import com.ml.planik.view.dxf.Polyline;
import com.ml.planik.view.dxf.Renderer;
import com.ml.planik.view.dxf.TextItem;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.Overlay;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base for objects whose outline and symbols are built from anchors placed
 * along two axes from a base point.
 */
public abstract class Component extends XmlElement implements ItemGroup {

	/**
	 * If true, the last built shape's name and definition and the type of the
	 * last drawn element are recorded in the static fields below.
	 */
	public static boolean trackTypes = false;
	/**
	 * Static and shared by all components, so only the most recent build is recorded.
	 */
	public static String lastTitle;
	public static String lastKind;
	public static int lastTypeIndex;
	/** Set by the image export while it draws a supersampled (double size) bitmap. */
	public static boolean supersampling;

	/**
	 * Base point, from which the anchors are placed.
	 */
	private double originX, originY;
	/** Extent along the x axis. */
	protected double marginX;
	/** Extent along the y axis. */
	protected double marginY;
	protected Vector xAxis;
	protected Vector yAxis;
	/** Top and bottom heights of the component. */
	private double top = computeTop();
	/**
	 * Both initializers run inside the superclass constructor, before any subclass field is
	 * assigned, so computeTop and computeBottom overrides see subclass fields at their default
	 * values.
	 */
	private double bottom = computeBottom();
	/** Colors referenced by index when drawing colored parts. */
	protected int[] colors;
	/** Transparency of the component; the drawing alpha is {@code 1 - transparency}. */
	protected double transparency;


	/**
	 * Computes the top coordinate for laying out the component.
	 * @return the initial value for {@link #top}
	 */
	public abstract double computeTop();

	/**
	 * Computes the bottom coordinate for laying out the component.
	 * @return the initial value for {@link #bottom}
	 */
	public abstract double computeBottom();

	/** @return the height of the component.
	 */
	public abstract double computeHeight();
	
	protected Canvas2 drawState;
	private double scale;

	private List<Drawable> shapes = new ArrayList<Drawable>();
	private final List<StyledLabel> labels = new ArrayList<StyledLabel>();
	private List<TextLabel> textLabels;
	private Polyline bodyShape = new Polyline(ColorRole.SHAPE);
	/**
	 * At most one symbol is open at a time; null when none is pending.
	 */
	private Renderer pendingSymbol;

	/**
	 * Anchor dedicated to cache calculated positions. For temporary use only.
	 */
	final Anchor scratch = new Anchor();

	/**
	 * Flushes the symbol command, if there is such.
	 */
	private void flushPendingSymbol() {
		Renderer symbol = pendingSymbol;
		if (symbol != null) {
			// The symbol is added whether or not it was closed, and pendingSymbol is always null
			// afterwards.
			shapes.add(symbol);
			pendingSymbol = null;
		}
	}

	/** @return the top height. */
	public double getTop() {
		return top;
	}

	/**
	 * @return the label list to be laid out for the component.
	 */
	@Override
	public List<StyledLabel> getLabels() {
		return labels;
	}

	/** @return the bottom height. */
	public double getBottom() {
		return bottom;
	}
	
	public double getExtraX() {
		return 0;
	}

	public double getLimitX() {
		return Double.MAX_VALUE;
	}

	public double getLimitY() {
		return Double.MAX_VALUE;
	}

	/** @return true if the coordinate along the x axis shall be mirrored */
	public boolean isMirrorX() {
		return false;
	}
	
	/** @return true if the coordinate along the y axis shall be mirrored */
	public boolean isMirrorY() {
		return false;
	}
	
	/**
	 * Definition of a movable extent in one direction. The movement is caused
	 * by multiplying the scale with the given offset and adding the base
	 * coordinate.
	 */
	private static final class Extent {
		/** First constant addend. */
		double base;
		/** Multiplication scale for the offset. */
		double scale;
		/** Offset index addend. */
		double offset;

		/** Update the fields. */
		void setRange(double base, double offset, double scale) {
			this.base = base; this.offset = offset; this.scale = scale;
		}
		
		/** Moves the point object in the given direction.
		 * 
		 * @param along how much to walk from the base
		 * @param position the moving point
		 * @param axis direction to walk along
		 * @param mirror if true, the transformed coordinate will be subtracted from the full range
		 * @param range if mirror is set, subtracts the transformed coordinate from this value (usually {@link Component#marginX}).
		 */
		void placeOn(final double along, final Position position, final Vector axis, final boolean mirror, final double range) {
			// Example: base 10, scale 0.5, along 80, offset 0 gives 10 + 0.5 * 80 = 50; mirrored
			// against a range of 80 it becomes 30.
			final double coord = this.base + scale * (along + offset);
			final double newCoord = mirror ? range - coord : coord;
			position.moveAlong(axis, newCoord);
		}
	}

	/** Position, which can be moved */
	public final class Anchor implements Tool {
		private final Position point = new Position(0, 0);
		/** Movement range in axis X. */
		final Extent xRange = new Extent();
		/** Movement range in axis Y. */
		final Extent yRange = new Extent();

		Anchor() {}

		/** The point placed with the given mirroring; see {@link #computePointFlipped}. */
		public Position build(boolean mirrorX, boolean mirrorY) {
			return computePointFlipped(mirrorX, mirrorY);
		}

		/** @return x and y of the point, in a new array */
		public double[] toPoints() {
			Position p = computePoint();
			return new double[] { p.x, p.y };
		}

		/** @return true if the anchor sits on the base point whatever the size */
		public boolean isEmpty() {
			return xRange.base == 0 && xRange.scale == 0 && xRange.offset == 0 && yRange.base == 0 && yRange.scale == 0
					&& yRange.offset == 0;
		}

		/** Same as {@link #computePoint()}. */
		public Position getPosition() {
			return computePoint();
		}

		/** Same as {@link #computePoint()}. */
		public Position locate() {
			return computePoint();
		}

		/** Same as {@link #computePoint()}. */
		public Position getAnchor() {
			return computePoint();
		}

		/** Same as {@link #computePoint()}. */
		public Position position() {
			return computePoint();
		}

		/** @return the point, computed from the base point of the component. */
		public Position computePoint() {
			// Each anchor owns one Position and overwrites it on every call, so a returned point
			// is valid only until the same anchor is computed again.
			point.x = originX;
			point.y = originY;
			xRange.placeOn(marginX, point, xAxis, isMirrorX(), marginX);
			// The x coordinate is mirrored against marginX, but y is mirrored against 0, so a
			// flipped y only changes sign: 50 becomes -50.
			yRange.placeOn(marginY, point, yAxis, isMirrorY(), 0);

			return point;
		}

		/**
		 * Uses the given flips instead of isMirrorX and isMirrorY, so callers can place a
		 * point with either orientation.
		 */
		Position computePointFlipped(boolean flipTop, boolean flipBottom) {
			point.x = originX;
			point.y = originY;
			xRange.placeOn(marginX, point, xAxis, flipTop, marginX);
			yRange.placeOn(marginY, point, yAxis, flipBottom, 0);

			return point;
		}

		@Override
		public void attachTo(Level level, ToolAction a) {}

		@Override
		public void put(int clicks, int buttons) {

		}

		@Override
		public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList writer) {
			// Writes x and then y of the anchor's current position.
			Position p = computePoint();
			writer.add(p.x);
			writer.add(p.y);
		}

		@Override
		public void dragTo(double x, double y) {}

		@Override
		public boolean isCancellable() {
			return false;
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public OpeningView[] getPanels() {
			return null;
		}

		@Override
		public int get(int i) {
			return 0;
		}

		@Override
		public boolean isMergeableWith(Tool anotherTool) {
			// True only when the other tool is, by reference, the component that owns this anchor.
			return anotherTool == Component.this.self;
		}

		@Override
		public Dimension[] getSelectedItems(Model model, Level level) {
			return null;
		}

		@Override
		public ColorPalette getHandle(int i) {
			return ColorPalette.NONE;
		}

		@Override
		public List<Overlay> listHandles(Model model, Level level, double zoom) {
			return null;
		}
	}

	/** Anchors available to subclasses for building shapes. */
	protected final Anchor pointA = new Anchor();
	protected final Anchor pointB = new Anchor();
	protected final Anchor pointC = new Anchor();
	protected final Anchor pointD = new Anchor();

	public Component(int capacity) {
		super(capacity);
	}

	/** @return true for shapes which can be visible in the view port. */
	public boolean isVisibleIn(Viewport viewport) {
		return true;
	}

	@Override
	public HitResult getHitResult() {
		// Always throws; a Component has no hit result unless a subclass overrides this.
		throw new IllegalStateException();
	}

	/** @see #top */
	public void setTop(double newTop) {
		top = newTop;
	}

	public void setMargins(double marginX, double marginY) {
		this.marginX = marginX;
		this.marginY = marginY;
	}

	@Override
	public void unlockLabels() {
		// Unlocks every label; the labels themselves are kept.
		for (StyledLabel label : labels) {
			label.setLocked(false);
		}
	}

	/** @see #bottom */
	public void setBottom(double newValue) {
		bottom = newValue;
	}

	/** Sets the {@link #bottom} coordinate to the given distance below the top. */
	public void reduceTop(double walk) {
		// Example: top 200 and walk 50 give bottom 150.
		setBottom(getTop() - walk);
	}

	@Override
	public void markDirty() {
		super.markDirty();
		// Emptying the list forces the next buildShapes call to rebuild, whatever the draw state
		// key.
		shapes.clear();
	}

	public final double getMarginX() {
		return marginX;
	}

	public final double getMarginY() {
		return marginY;
	}

	public boolean hasLockedLabel() {
		for (StyledLabel label : labels) {
			if (label.isLocked()) {
				return true;
			}
		}
		return false;
	}

	public void resetSizes() {
		for (StyledLabel label : labels) {
			label.resetSize();
		}
		// textLabels stays null until the first addLabel, and unused slots hold null.
		if (textLabels != null) {
			for (TextLabel label : textLabels) {
				if (label != null) {
					label.reset();
				}
			}
		}
		markDirty();
	}

	/**
	 * Returns the graphical objects of the component. The cached list is reused
	 * while it is not empty, the component is visible in the view port and the
	 * draw state has the same key as before; otherwise the shapes are built anew
	 * by {@link #buildGeometry}.
	 * 
	 * @param drawState Context, ready for drawing, or null.
	 * @param displayMode has information about the map scale
	 * @param viewport the view port the component is shown in
	 * @return the list of graphical objects to be drawn.
	 */
	public final synchronized List<Drawable> buildShapes(final Canvas2 drawState, DisplayMode displayMode, Viewport viewport) {
		if (drawState != null) {
			// Alpha is set before the cache check, so a cached redraw also uses the current
			// transparency: 0.25 gives alpha 0.75.
			drawState.setAlpha(1.0f - (float) transparency);
		}

		// The cache is reused only if it is non-empty, the component is visible, and both draw
		// states are null or both have equal keys; a hidden component is rebuilt on every call.
		if (!shapes.isEmpty() && isVisibleIn(viewport)
				&& (drawState == null && this.drawState == null
						|| drawState != null && this.drawState != null && drawState.getKey().equals(this.drawState.getKey()))) {
			if (drawState != null) {
				for (Drawable shape : shapes) {
					shape.draw(drawState, displayMode);
				}
			}
			// This is the same list instance each time, and a rebuild clears and refills it in
			// place.
			return shapes;
		}
		// The draw state and scale are stored before buildGeometry because the symbol builders
		// read both fields.
		this.drawState = drawState;
		this.scale = displayMode.getScaleFactor();
		shapes.clear();
		bodyShape.clear();
		buildGeometry();
		// An open pending symbol is still kept, but one closed by closeSymbol(false) and never
		// flushed is dropped here.
		if (pendingSymbol != null && !pendingSymbol.closed) {
			shapes.add(pendingSymbol);
		}
		pendingSymbol = null;
		// The body outline is always the last drawable, so it is drawn over the symbols, fills and
		// markers.
		shapes.add(bodyShape);
		
		if (trackTypes && this instanceof Shape) {
			lastTitle = ((Shape) this).getShapeName();
			lastKind = ((Shape) this).definition;
		}
		if (drawState != null) {
			for (Drawable d : shapes) {
				// The checks run in this order, so a drawable matching several types records the
				// first matching index, and the static fields end with the type of the last
				// drawable.
				if (trackTypes) {
					if (d instanceof CircleMarker) {
						lastTypeIndex = 0;
					} else if (d instanceof Polyline) {
						lastTypeIndex = 1;
					} else if (d instanceof Renderer) {
						lastTypeIndex = 2;
					} else if (d instanceof Gradient) {
						lastTypeIndex = 3;
					} else if (d instanceof TextLabel) {
						lastTypeIndex = 4;
					} else if (d instanceof TextItem) {
						lastTypeIndex = 5;
					} else {
						lastTypeIndex = 6;
					}
				} 
				d.draw(drawState, displayMode);
			}
		}
		// Only a rebuild clears dirty; a cache hit leaves it unchanged.
		dirty = false;
		return shapes;
	}

	@Override
	public void getOrigin(double[] xy) {
		xy[0] = originX;
		xy[1] = originY;
	}

	/** Creates all shapes anew and assigns them to the fields. */
	protected abstract void buildGeometry();

	/**
	 * Updates the base information. The base point is the origin, from which
	 * all limits and directions are declared. The method does not call
	 * {@link #markDirty()}.
	 * 
	 * @param marginX
	 *            margin
	 * @param marginY
	 *            margin
	 * @param originX
	 *            origin
	 * @param originY
	 *            origin
	 * @param xAxis
	 *            positive direction
	 * @param yAxis
	 *            positive direction
	 */
	public void setPlacement(final double marginX, final double marginY, final double originX, final double originY, Vector xAxis,
			Vector yAxis) {
		setMargins(marginX, marginY);
		setAnchor(originX, originY, xAxis, yAxis);
	}

	/** Continues the pending symbol to the position of the anchor; a new symbol starts there. */
	void moveSymbolTo(final Anchor a) {
		final Position translated = a.computePoint();
		// Requires a pending symbol; setSymbol, setText, setIndexedSymbol or setFlaggedSymbol must
		// run first, as for the other symbol methods below.
		pendingSymbol.lineTo(translated.x, translated.y);
		penX = translated.x;
		penY = translated.y;
	}

	/** Continues the pending symbol with a corner from the pen, pulled toward {@code a}, to {@code b}. */
	void setSymbolLine(final Anchor a, final Anchor b) {
		if (pendingSymbol == null) {
			// after a finished symbol the segment starts a new one
			setUnfilledSymbol(a);
		}
		Position from = a.computePoint();
		// The first point is copied into locals before the second is computed, so passing the same
		// anchor twice still gives two distinct endpoints.
		double fromX = from.x, fromY = from.y;
		Position to = b.computePoint();
		pendingSymbol.addArc(penX, penY, fromX, fromY, to.x, to.y, scale);
		penX = to.x;
		penY = to.y;
	}

	/** Adds a separate segment between the two anchors to the pending symbol, or to a new one. */
	void addSymbolSegment(final Anchor a, final Anchor b) {
		if (pendingSymbol == null) {
			setUnfilledSymbol(a);
		}
		final Position from = a.computePoint();
		final double fromX = from.x, fromY = from.y;
		final Position to = b.computePoint();
		pendingSymbol.addLine(fromX, fromY, to.x, to.y, scale);
		penX = to.x;
		penY = to.y;
	}

	/** Continues the pending symbol with a corner at {@code from}, rounded by {@code width}, toward {@code to}. */
	void addSymbolLine(Anchor from, Anchor to, double width) {
		Position coord1 = from.computePoint();
		double coord1x = coord1.x, coord1y = coord1.y;
		Position coord2 = to.computePoint();
		roundCornerTo(coord1x, coord1y, coord2.x, coord2.y, width);
	}

	/**
	 * Continues the pending symbol to the corner (cx, cy), rounded with the given radius, and on
	 * toward (tx, ty); the pen stops where the rounding ends.
	 */
	private void roundCornerTo(double cx, double cy, double tx, double ty, double radius) {
		final double in = Math.hypot(cx - penX, cy - penY), out = Math.hypot(tx - cx, ty - cy);
		final double a = in > 0 ? Math.min(radius, in / 2) / in : 0, b = out > 0 ? Math.min(radius, out / 2) / out : 0;
		final double endX = cx + (tx - cx) * b, endY = cy + (ty - cy) * b;
		pendingSymbol.addArc(cx - (cx - penX) * a, cy - (cy - penY) * a, cx, cy, endX, endY, scale);
		penX = endX;
		penY = endY;
	}

	/**
	 * Adds a color gradient between the two anchors.
	 * 
	 * @param a
	 *            first point
	 * @param b
	 *            second point
	 * @param distance the gradient distance
	 * @param widths the gradient stops
	 * @param axis the line style of the gradient
	 * @param color the gradient color
	 */
	void addGradient(Anchor a, Anchor b, double distance, float[] widths, LineStyle axis, int color) {
		// The pending symbol is flushed first, so it comes before the gradient in the draw order.
		flushPendingSymbol();
		Position ap = a.computePoint();
		double apx = ap.x, apy = ap.y;
		Position bp = b.computePoint();
		Gradient gradient = new Gradient(apx, apy, bp.x, bp.y, distance, widths, color, axis);
		shapes.add(gradient);
		
	}

	/** Draw body line in absolute coordinates, where {@code from} and {@code to} must be declared. */
	void addPlainSide(Anchor from, Anchor to) {
		Position c1 = from.computePoint();
		double c1x = c1.x, c1y = c1.y;
		Position c2 = to.computePoint();
		bodyShape.addPoints(c1x, c1y, c2.x, c2.y);
	}

	/** Symbol arc with a control point in absolute coordinates. */
	void addSymbolArc(Anchor from, Anchor ctrl, Anchor to) {
		Position c1 = from.computePoint();
		double c1x = c1.x, c1y = c1.y;
		Position c2 = ctrl.computePoint();
		double c2x = c2.x, c2y = c2.y;
		Position c3 = to.computePoint();
		pendingSymbol.addArc(c1x, c1y, c2x, c2y, c3.x, c3.y, scale);
		penX = c3.x;
		penY = c3.y;
	}

	/**
	 * Draw quadrilateral with the same corner offset at all four anchors.
	 * 
	 * @param bottom
	 *            lower
	 * @param right
	 *            right
	 * @param top
	 *            top
	 * @param left
	 *            left
	 * @param rx
	 *            corner offset at each anchor
	 * @param filled
	 *            true if the shape should be filled
	 * @see #drawQuadIndexed
	 */
	void drawQuad(Anchor bottom, Anchor right, Anchor top, Anchor left, double rx, boolean filled) {
		drawQuadIndexed(bottom, right, top, left, rx, filled, 0);
	}
	
	/**
	 * Draw quadrilateral by calling {@link #drawSidesIndexed}.
	 * 
	 * @param bottom
	 *            lower
	 * @param right
	 *            right
	 * @param top
	 *            top
	 * @param left
	 *            left
	 * @param rx
	 *            corner offset at each anchor
	 * @param filled
	 *            true if the shape should be filled
	 * @param color index
	 */
	void drawQuadIndexed(Anchor bottom, Anchor right, Anchor top, Anchor left, double rx, boolean filled, int color) {
		drawSidesIndexed(bottom, rx, right, rx, top, rx, left, rx, filled, color);
	}

	/**
	 * Same as {@link #drawSidesIndexed} with the color index 0.
	 */
	void drawSides(Anchor point1, double rX, Anchor point2, double rY, Anchor point3, double rZ, Anchor point4, double rW,
			boolean filled) {
		drawSidesIndexed(point1, rX, point2, rY, point3, rZ, point4, rW, filled, 0);
	}

	/**
	 * Draw a symbol through four corners, each with its own corner offset.
	 * 
	 * @param point1
	 *            lower
	 * @param rX
	 *            corner offset for point1
	 * @param point2
	 *            right
	 * @param rY
	 *            corner offset for point2
	 * @param point3
	 *            top
	 * @param rZ
	 *            corner offset for point3
	 * @param point4
	 *            left
	 * @param rW
	 *            corner offset for point4
	 * @param filled
	 *            if true, the symbol is filled with the indexed color and committed
	 * @param colorIndex
	 */
	void drawSidesIndexed(Anchor point1, double rX, Anchor point2, double rY, Anchor point3, double rZ, Anchor point4,
			double rW, boolean filled, int colorIndex) {
		drawSidesDetailed(point1, rX, point2, rY, point3, rZ, point4, rW, filled, colorIndex, null, null, 1);
	}
	
	/**
	 * Draw a symbol through four corners, either filled with a pattern
	 * or a color, or showing the provided text.
	 * 
	 * @param point1
	 *            lower
	 * @param rX
	 *            corner offset for point1
	 * @param point2
	 *            right
	 * @param rY
	 *            corner offset for point2
	 * @param point3
	 *            top
	 * @param rZ
	 *            corner offset for point3
	 * @param point4
	 *            left
	 * @param rW
	 *            corner offset for point4
	 * @param filled
	 *            if true, the symbol is filled and committed
	 * @param colorIndex
	 * @param text
	 *            if passed in and no pattern is used, the text is shown.
	 */
	void drawSidesDetailed(Anchor point1, double rX, Anchor point2, double rY, Anchor point3, double rZ, Anchor point4,
			double rW, boolean filled, int colorIndex, String text, FillPattern fp, double scaleFactor) {
		if (filled && fp != null) {
			// scratch is overwritten by each setSidePoints call and read at once by the call it is
			// passed to, so one scratch anchor serves every corner. The path starts at point1 with
			// rX subtracted from its y base.
			setSymbol(setSidePoints(scratch, point1.xRange.base, point1.xRange.offset, point1.xRange.scale, point1.yRange.base - rX,
					point1.yRange.offset, point1.yRange.scale), fp, scaleFactor, colorIndex);
		} else if (text != null) {
			setText(setSidePoints(scratch, point1.xRange.base, point1.xRange.offset, point1.xRange.scale, point1.yRange.base - rX,
					point1.yRange.offset, point1.yRange.scale), text);
		} else {
			setIndexedSymbol(setSidePoints(scratch, point1.xRange.base, point1.xRange.offset, point1.xRange.scale, point1.yRange.base
					- rX, point1.yRange.offset, point1.yRange.scale), filled, colorIndex);
		}
		// Each corner offset is added to the base directly, not multiplied by the extent scale.
		// With point2 at x base 100 and rY 5, the path moves to x base 95, and a line runs from
		// point2 to point2 with y base 95 if its y base is 100. A zero offset skips the corner
		// line.
		if (rX != 0) {
			setSymbolLine(point1,
					setSidePoints(scratch, point1.xRange.base + rX, point1.xRange.offset, point1.xRange.scale, point1.yRange.base, point1.yRange.offset,
							point1.yRange.scale));
		}
		moveSymbolTo(
				setSidePoints(scratch, point2.xRange.base - rY, point2.xRange.offset, point2.xRange.scale, point2.yRange.base, point2.yRange.offset, point2.yRange.scale));
		if (rY != 0) {
			setSymbolLine(point2, setSidePoints(scratch, point2.xRange.base, point2.xRange.offset, point2.xRange.scale, point2.yRange.base - rY,
					point2.yRange.offset, point2.yRange.scale));
		}
		moveSymbolTo(setSidePoints(scratch, point3.xRange.base, point3.xRange.offset, point3.xRange.scale, point3.yRange.base + rZ, point3.yRange.offset,
				point3.yRange.scale));
		if (rZ != 0) {
			setSymbolLine(point3, setSidePoints(scratch, point3.xRange.base - rZ, point3.xRange.offset, point3.xRange.scale, point3.yRange.base,
					point3.yRange.offset, point3.yRange.scale));
		}
		moveSymbolTo(setSidePoints(scratch, point4.xRange.base + rW, point4.xRange.offset, point4.xRange.scale, point4.yRange.base, point4.yRange.offset,
				point4.yRange.scale));
		if (rW != 0) {
			setSymbolLine(point4, setSidePoints(scratch, point4.xRange.base, point4.xRange.offset, point4.xRange.scale, point4.yRange.base + rW,
					point4.yRange.offset, point4.yRange.scale));
		}
		// An unfilled symbol stays pending; it is flushed by the next symbol or gradient, or it is
		// added at the end of buildShapes if still open.
		if (filled) {
			commitSymbol();
		}
	}
	/**
	 * Same as {@link #drawSidesDetailed}, but the color is taken from {@link #colors} only if {@code symbolEnabled} is set.
	 */
	void drawSidesFull(Anchor point1, double rX, Anchor point2, double rY, Anchor point3, double rZ, Anchor point4,
			double rW, boolean filled, boolean symbolEnabled, int side, String text, FillPattern fp, double scaleFactor) {
		// The same path as drawSidesDetailed; only the color choice for the unfilled case differs.
		if (filled && fp != null) {
			setSymbol(setSidePoints(scratch, point1.xRange.base, point1.xRange.offset, point1.xRange.scale, point1.yRange.base - rX, point1.yRange.offset,
					point1.yRange.scale), fp, scaleFactor, side);
		} else if (text != null) {
			setText(setSidePoints(scratch, point1.xRange.base, point1.xRange.offset, point1.xRange.scale, point1.yRange.base - rX, point1.yRange.offset,
					point1.yRange.scale), text);
		} else {
			setFlaggedSymbol(
					setSidePoints(scratch, point1.xRange.base, point1.xRange.offset, point1.xRange.scale, point1.yRange.base - rX, point1.yRange.offset,
							point1.yRange.scale), filled, symbolEnabled, side);
		}
		if (rX != 0) {
			setSymbolLine(point1,
					setSidePoints(scratch, point1.xRange.base + rX, point1.xRange.offset, point1.xRange.scale, point1.yRange.base, point1.yRange.offset,
							point1.yRange.scale));
		}
		moveSymbolTo(setSidePoints(scratch, point2.xRange.base - rY, point2.xRange.offset, point2.xRange.scale, point2.yRange.base, point2.yRange.offset,
				point2.yRange.scale));
		if (rY != 0) {
			setSymbolLine(point2, setSidePoints(scratch, point2.xRange.base, point2.xRange.offset, point2.xRange.scale, point2.yRange.base - rY,
					point2.yRange.offset, point2.yRange.scale));
		}
		moveSymbolTo(setSidePoints(scratch, point3.xRange.base, point3.xRange.offset, point3.xRange.scale, point3.yRange.base + rZ, point3.yRange.offset,
				point3.yRange.scale));
		if (rZ != 0) {
			setSymbolLine(point3, setSidePoints(scratch, point3.xRange.base - rZ, point3.xRange.offset, point3.xRange.scale, point3.yRange.base,
					point3.yRange.offset, point3.yRange.scale));
		}
		moveSymbolTo(setSidePoints(scratch, point4.xRange.base + rW, point4.xRange.offset, point4.xRange.scale, point4.yRange.base, point4.yRange.offset,
				point4.yRange.scale));
		if (rW != 0) {
			setSymbolLine(point4, setSidePoints(scratch, point4.xRange.base, point4.xRange.offset, point4.xRange.scale, point4.yRange.base + rW,
					point4.yRange.offset, point4.yRange.scale));
		}
		if (filled) {
			commitSymbol();
		}
	}

	Anchor setSidePoints(Anchor target, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		// Only the ranges change; the point is computed later by computePoint.
		target.xRange.setRange(xBase, xOffset, xScale);
		target.yRange.setRange(yBase, yOffset, yScale);
		return target;
	}

	/** Flushes the symbol command. */
	void commitSymbol() {
		closeSymbol(true);
	}

	/**
	 * Closes the pending symbol.
	 * 
	 * @param drawn if true, the symbol is also added to the shapes
	 */
	void closeSymbol(boolean drawn) {
		pendingSymbol.close();
		if (drawn) {
			flushPendingSymbol();
		}
	}

	/** Applies the current drawing scale to the pending symbol. */
	void applySymbolScale() {
		pendingSymbol.setScale(scale);
	}

	/** Adds a line from the current position of the pending symbol to the anchor. */
	void lineSymbolTo(final Anchor a) {
		if (pendingSymbol == null) {
			// with no open symbol the line starts one, as Renderer.lineTo starts a path
			setUnfilledSymbol(a);
			return;
		}
		final Position p = a.computePoint();
		pendingSymbol.lineTo(p.x, p.y);
		penX = p.x;
		penY = p.y;
	}

	/** Adds a circle marker around the anchor with the color index 0. */
	void addShapeSide(final Anchor edge, final double radius, final boolean enabled) {
		addIndexedSide(edge, radius, enabled, 0, null);
	}

	void addIndexedSide(final Anchor edge, final double radius, final boolean enabled, final int sideIndex, FillPattern fp) {
		final Position p = edge.computePoint();
		// A negative index or a disabled marker uses the shape color; otherwise sideIndex must be
		// a valid index into colors.
		CircleMarker circle = new CircleMarker((enabled && sideIndex >= 0) ? colors[sideIndex] : ColorRole.SHAPE.color,
				p.x, p.y, radius, enabled);
		circle.setLayer(fp);
		shapes.add(circle);
	}

	/**
	 * Adds a circle marker around {@code box}, reaching to {@code anchor}.
	 * @see GeometryUtils#crossOfPoints(Position, Position)
	 */
	void addSideBetween(Anchor box, Anchor anchor, boolean enabled, final int sideIndex, FillPattern fp) {
		// Both points are computed before the call; if box and anchor are the same anchor, one
		// Position object is passed twice.
		addIndexedSide(box, GeometryUtils.crossOfPoints(box.computePoint(), anchor.computePoint()), enabled, sideIndex, fp);
	}

	/**
	 * Same as {@link #addSideBetween}, but the color from {@link #colors} is used only if {@code ok} is set.
	 */
	void addSideBetweenFlagged(Anchor box, Anchor corner, boolean enabled, boolean ok, int sideIndex, FillPattern fp) {
		addFlaggedSide(box, GeometryUtils.crossOfPoints(box.computePoint(), corner.computePoint()), enabled, ok, sideIndex, fp);
	}

	/**
	 * Draw a circle marker around the given anchor.
	 * 
	 * @param selectable
	 *            passed to the marker as its enabled state
	 * @param valid
	 *            if true, the color from {@link #colors} is used
	 * @param sideIndex
	 *            index of the color in {@link #colors}
	 */
	void addFlaggedSide(final Anchor edge, final double radius, final boolean selectable, final boolean valid, final int sideIndex, FillPattern fp) {
		final Position p = edge.computePoint();
		// Unlike addIndexedSide, there is no negative check here: when valid is true, sideIndex
		// must index into colors.
		CircleMarker circle = new CircleMarker(valid ? colors[sideIndex] : ColorRole.SHAPE.color, p.x, p.y, radius, selectable);
		circle.setLayer(fp);
		shapes.add(circle);
	}

	/**
	 * Starts a new symbol filled with the given pattern at the anchor.
	 */
	void setSymbol(Anchor a, FillPattern fp, double scale, int color) {
		flushPendingSymbol();
		// The indexed color is used only for a filled pattern with a non-negative index.
		pendingSymbol = new Renderer(drawState, (fp.filled && color >= 0) ? colors[color] : ColorRole.SHAPE.color, fp.filled, DrawLayer.SYMBOLS);
		pendingSymbol.setFill(fp, scale);
		moveSymbolTo(a);
	}
	
	void setText(Anchor a, String text) {
		flushPendingSymbol();
		// Text symbols always use color 0 and are created filled.
		pendingSymbol = new Renderer(drawState, 0, true, DrawLayer.SYMBOLS);
		pendingSymbol.setText(text);
		moveSymbolTo(a);
	}

	/** Adds a masked infill. */
	void addFill(boolean repeat, float alpha, LineStyle axis, float... debug) {
		// The fill goes into the list before the pending symbol is flushed, so it is drawn before
		// the symbol whose style it changes.
		shapes.add(new Fill(repeat, alpha, debug));
		Renderer symbol = pendingSymbol;
		if (symbol != null) {
			symbol.setStyle(axis);
		}
	}
	
	void addText(Anchor a, String text, float height, boolean bold) {
		Position position = a.computePoint();
		// textScale is read when the item is made, so it must be set before buildGeometry adds
		// text.
		TextItem out = new TextItem(text, position.x, position.y, textScale, marginX, marginY, height, bold);
		shapes.add(out);
	}

	protected double textScale;
	
	/** Starts a new unfilled symbol at the anchor. */
	void setUnfilledSymbol(Anchor a) {
		setEmptySymbol(a, false);
	}

	/**
	 * Starts a new symbol at the anchor with the color index 0.
	 * @param free if true, the symbol is filled.
	 */
	void setEmptySymbol(Anchor a, boolean free) {
		setIndexedSymbol(a, free, 0);
	}
	
	/**
	 * @param free if true, the symbol is filled with the indexed color.
	 */
	void setIndexedSymbol(Anchor a, boolean free, int color) {
		flushPendingSymbol();
		pendingSymbol = new Renderer(drawState, (free && color >= 0) ? colors[color] : ColorRole.SHAPE.color, free, DrawLayer.SYMBOLS);
		moveSymbolTo(a);
	}

	/**
	 * @param free
	 *            if true, the symbol is filled.
	 * @param colored
	 *            if true, the shape takes the indexed color.
	 */
	void setFlaggedSymbol(Anchor a, boolean free, boolean colored, int color) {
		flushPendingSymbol();
		// colors[color] is read whenever colored is set, even for an unfilled symbol, so color
		// must then be in range.
		pendingSymbol = new Renderer(drawState, colored ? colors[color] : ColorRole.SHAPE.color, free, DrawLayer.SYMBOLS);
		moveSymbolTo(a);
	}
	
	/**
	 * Does nothing by default.
	 * 
	 * @param tool
	 *            ring to be marked
	 */
	public void paintOverlay(PointRing tool) {}

	/** Owner reference compared by the anchors. */
	private final Component self = this;

	/**
	 * @param text               the displayed text
	 * @param size               the text size
	 * @param height             the text height
	 * @param xCoef
	 *            position coefficient for the text in the direction X.
	 * @param yCoef
	 *            position coefficient in direction Y.
	 * @param slot
	 *            the index of the text slot this label should occupy.
	 */
	protected void addLabel(String text, double size, double height, double xCoef, double yCoef, int modifier, int slot) {
		if (textLabels == null) {
			textLabels = new ArrayList<TextLabel>(3);
		}
		// Pads with nulls up to the slot: slot 2 in an empty list gives [null, null, label].
		while (slot >= textLabels.size()) {
			textLabels.add(null);
		}
		TextLabel l = textLabels.get(slot);
		// A label made for a slot is reused by later calls for the same slot.
		if (l == null) {
			textLabels.set(slot, l = new TextLabel());
		}
		// This overwrites pointA's ranges, so any subclass setup of pointA is lost after addLabel.
		// With xCoef 0.5 the x coordinate is 0.5 * marginX, which also stays the same when
		// mirrored.
		setSidePoints(pointA, 0, 0, xCoef, 0, 0, yCoef);
		Position position = pointA.computePoint();
		l.setup(text, position.x, position.y, height, size, modifier);
		shapes.add(l);
	}

	public void saveAttributes(Map<String, String> attributes) {
		// Colors are written only if there is more than one, or a single one other than 0xffffff;
		// two colors give "colors"=2, "c0" and "c1".
		if (colors != null && (colors.length > 1 || (colors.length == 1 && colors[0] != 0xffffff))) {
			attributes.put("colors", String.valueOf(colors.length));
			for (int i = 0; i < colors.length; i++) {
				attributes.put("c" + i, GeometryUtils.toHex(colors[i]));
			}
		}
		attributes.put("top", GeometryUtils.formatDefault(getTop()));
		attributes.put("bottom", GeometryUtils.formatDefault(getBottom()));
		attributes.put("transp", GeometryUtils.formatDefault(transparency));
	}

	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> children) {
		children.put("labels", labels);
	}

	/** Sets the base point and the axes, from which the anchors are placed. */
	public void setAnchor(double t, double moduli, Vector xAxis, Vector yAxis) {
		originX = t;
		originY = moduli;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		// Clearing dirty here does not rebuild or clear the cached shapes, and buildShapes reuses
		// any non-empty cache, so a caller that moves the origin or axes must call markDirty
		// afterwards.
		dirty = false;
	}

	/**
	 * Requires a pending symbol; it is ended with the current scale and then added to the shapes.
	 */
	void endSymbol(double a) {
		pendingSymbol.endWith(scale, a);
		flushPendingSymbol();
	}

	void setBodyPoints(double[] out) {
		// out must hold at least four values: x and y of the start, then x and y of the end.
		bodyShape.addPoints(out[0], out[1], out[2], out[3]);
	}
	

	// The symbol classes call the builders above under these names.

	Anchor anchorAt(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor makeComponent(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor createAnchor(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor offsetPoint(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor pointAt(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor offsetAnchor(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor anchor(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor derive(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor transformAnchor(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor createCut(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor setPoint(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	Anchor place(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}
	void addFace(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addQuad(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addPart(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addPanel(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addRect(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void attachCorners(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void drawBack(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addCornerRing(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addCushion(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled) {
		drawQuad(a, b, c, d, r, filled);
	}
	void addFace(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled, int color) {
		drawQuadIndexed(a, b, c, d, r, filled, color);
	}
	void addPanel(Anchor a, Anchor b, Anchor c, Anchor d, double r, boolean filled, int color) {
		drawQuadIndexed(a, b, c, d, r, filled, color);
	}
	void addCornerRing(Anchor a, double ra, Anchor b, double rb, Anchor c, double rc, Anchor d, double rd, boolean filled) {
		drawSides(a, ra, b, rb, c, rc, d, rd, filled);
	}
	void addCushion(Anchor a, double ra, Anchor b, double rb, Anchor c, double rc, Anchor d, double rd, boolean filled) {
		drawSides(a, ra, b, rb, c, rc, d, rd, filled);
	}
	void addPatch(Anchor a, double ra, Anchor b, double rb, Anchor c, double rc, Anchor d, double rd, boolean filled) {
		drawSides(a, ra, b, rb, c, rc, d, rd, filled);
	}
	void addArc(Anchor a, double ra, Anchor b, double rb, Anchor c, double rc, Anchor d, double rd, boolean filled) {
		drawSides(a, ra, b, rb, c, rc, d, rd, filled);
	}
	void addPanel(Anchor a, double ra, Anchor b, double rb, Anchor c, double rc, Anchor d, double rd, boolean filled) {
		drawSides(a, ra, b, rb, c, rc, d, rd, filled);
	}
	void addQuad(Anchor a, double ra, Anchor b, double rb, Anchor c, double rc, Anchor d, double rd, boolean filled) {
		drawSides(a, ra, b, rb, c, rc, d, rd, filled);
	}
	void closePath() {
		commitSymbol();
	}
	void closeSection() {
		commitSymbol();
	}
	void clearLines() {
		commitSymbol();
	}
	void endFace() {
		commitSymbol();
	}
	void finish() {
		commitSymbol();
	}
	void finishPanels() {
		commitSymbol();
	}
	void finishFrame() {
		commitSymbol();
	}
	void finishPart() {
		commitSymbol();
	}
	void finishStroke() {
		commitSymbol();
	}
	void finishPath() {
		commitSymbol();
	}
	void addCore() {
		commitSymbol();
	}
	void startPath(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void startEdge(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void beginPath(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void beginFace(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void drawPad(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void addSegment(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void addPanel(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}
	void beginFace(Anchor a, boolean filled, int color) {
		setIndexedSymbol(a, filled, color);
	}
	void beginPath(Anchor a, boolean filled, boolean colored, int color) {
		setFlaggedSymbol(a, filled, colored, color);
	}
	void moveTo(Anchor a) {
		setUnfilledSymbol(a);
	}
	void addFace(Anchor a) {
		setUnfilledSymbol(a);
	}
	void addPoint(Anchor a) {
		setUnfilledSymbol(a);
	}
	void lineTo(Anchor a) {
		lineSymbolTo(a);
	}
	void addEdge(Anchor a) {
		lineSymbolTo(a);
	}
	void addJoint(Anchor a) {
		lineSymbolTo(a);
	}
	void addHandle(Anchor a) {
		lineSymbolTo(a);
	}
	void addSupport(Anchor a) {
		lineSymbolTo(a);
	}
	void attachCorner(Anchor a) {
		lineSymbolTo(a);
	}
	void fillPart(Anchor a) {
		lineSymbolTo(a);
	}
	void curveTo(Anchor a) {
		lineSymbolTo(a);
	}
	/** Continues the pending symbol to the anchor; with none open (Armchair starts its sets so) it starts one there. */
	void addLine(Anchor a) {
		if (pendingSymbol == null) {
			setUnfilledSymbol(a);
		} else {
			lineSymbolTo(a);
		}
	}
	void addBracket(Anchor a) {
		lineSymbolTo(a);
	}
	void addCorner(Anchor a) {
		setUnfilledSymbol(a);
	}
	void addPart(Anchor a) {
		setUnfilledSymbol(a);
	}
	void addSide(Anchor a) {
		setUnfilledSymbol(a);
	}
	void addBeam(Anchor a, Anchor b) {
		addSymbolSegment(a, b);
	}
	void addLink(Anchor a, Anchor b) {
		addSymbolSegment(a, b);
	}
	void fillPair(Anchor a, Anchor b) {
		addSymbolSegment(a, b);
	}
	void addPart(Anchor a, Anchor b) {
		addSymbolSegment(a, b);
	}
	void addLine(Anchor a, Anchor b) {
		addSymbolSegment(a, b);
	}
	void addBracket(Anchor a, Anchor b) {
		setSymbolLine(a, b);
	}
	void addSegment(Anchor a, Anchor b) {
		addPlainSide(a, b);
	}
	void addTriangle(Anchor c1, Anchor c2, Anchor to) {
		cubicSymbolTo(c1, c2, to);
	}
	void drawSeat(Anchor c1, Anchor c2, Anchor to) {
		cubicSymbolTo(c1, c2, to);
	}
	void addPart(Anchor c1, Anchor c2, Anchor to) {
		cubicSymbolTo(c1, c2, to);
	}
	void addCap(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void addTick(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void addRoundedSegment(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void addDisc(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void drawLeg(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void addCircle(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void addPanel(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}
	void addDisc(Anchor a, double radius, boolean enabled, int color, FillPattern fp) {
		addIndexedSide(a, radius, enabled, color, fp);
	}
	void addMarker(Anchor a, double radius, boolean enabled, int color, FillPattern fp) {
		addIndexedSide(a, radius, enabled, color, fp);
	}
	void drawLeg(Anchor a, double radius, boolean enabled, int color, FillPattern fp) {
		addIndexedSide(a, radius, enabled, color, fp);
	}
	void addGuide(Anchor a, Anchor b, double distance, float[] widths, LineStyle style, int color) {
		addGradient(a, b, distance, widths, style, color);
	}
	void addStyledLine(Anchor a, Anchor b, double distance, float[] widths, LineStyle style, int color) {
		addGradient(a, b, distance, widths, style, color);
	}
	void addDimension(Anchor a, Anchor b, double distance, float[] widths, LineStyle style, int color) {
		addGradient(a, b, distance, widths, style, color);
	}
	void addLine(Anchor a, Anchor b, double distance, float[] widths, LineStyle style, int color) {
		addGradient(a, b, distance, widths, style, color);
	}
	void addLine(Anchor from, Anchor to, double width) {
		addSymbolLine(from, to, width);
	}
	void addLine(Anchor box, Anchor anchor, boolean enabled, int color, FillPattern fp) {
		addSideBetween(box, anchor, enabled, color, fp);
	}
	void setStroke(boolean repeat, float width, LineStyle style, float... dashes) {
		addFill(repeat, width, style, dashes);
	}
	Anchor initAnchor(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}

	/** Writes the attributes through {@link #saveAttributes}, which subclasses extend. */
	@Override
	public void collectAttributes(Map<String, String> attributes) {
		saveAttributes(attributes);
	}

	/** Same as {@link #markDirty()}; subclasses extend it to drop their own caches. */
	public void invalidate() {
		markDirty();
	}

	/** @return the top height, as {@link #getTop()} */
	public double getDepth() {
		return getTop();
	}

	/** Sets the top height, as {@link #setTop(double)} */
	public void setDepth(double top) {
		setTop(top);
	}

	/** End of the last move, line or arc of the pending symbol. */
	private double penX, penY;

	/** Continues the pending symbol with a curve to {@code to}, pulled toward {@code ctrl}. */
	void curveSymbolTo(Anchor ctrl, Anchor to) {
		Position c = ctrl.computePoint();
		double cx = c.x, cy = c.y;
		Position t = to.computePoint();
		pendingSymbol.addArc(penX, penY, cx, cy, t.x, t.y, scale);
		penX = t.x;
		penY = t.y;
	}

	/** Continues the pending symbol from the pen with a cubic curve through {@code c1} and {@code c2} to {@code to}. */
	void cubicSymbolTo(Anchor c1, Anchor c2, Anchor to) {
		Position p = c1.computePoint();
		final double x1 = p.x, y1 = p.y;
		p = c2.computePoint();
		final double x2 = p.x, y2 = p.y;
		p = to.computePoint();
		cubicTo(x1, y1, x2, y2, p.x, p.y);
	}

	private void cubicTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		final double x0 = penX, y0 = penY;
		applySymbolScale();
		for (int i = 1; i <= 16; i++) {
			final double t = i / 16.0, u = 1 - t;
			pendingSymbol.lineTo(u * u * u * x0 + 3 * u * t * (u * x1 + t * x2) + t * t * t * x3,
					u * u * u * y0 + 3 * u * t * (u * y1 + t * y2) + t * t * t * y3);
		}
		penX = x3;
		penY = y3;
	}

	void addEdge(Anchor ctrl, Anchor to) {
		curveSymbolTo(ctrl, to);
	}

	void pathTo(Anchor ctrl, Anchor to) {
		curveSymbolTo(ctrl, to);
	}

	void addJoint(Anchor ctrl, Anchor to) {
		curveSymbolTo(ctrl, to);
	}

	/** @return the bottom height, as {@link #getBottom()} */
	public double getMinZ() {
		return getBottom();
	}

	/** @return the top height, as {@link #getTop()} */
	public double getMaxZ() {
		return getTop();
	}

	/** Builds the guide lines of an opening; does nothing by default. */
	protected void buildGuides() {
	}

	void resetPanels() {
		commitSymbol();
	}

	void addPanel(Anchor a, Anchor b) {
		addSymbolSegment(a, b);
	}

	void addPart(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}

	void addPart(Anchor a, double radius, boolean enabled) {
		addShapeSide(a, radius, enabled);
	}

	/** @return the top height, as {@link #getTop()} */
	public double getMaxExtent() {
		return getTop();
	}

	/** @return the bottom height, as {@link #getBottom()} */
	public double getMinExtent() {
		return getBottom();
	}

	void addOutline(Anchor a) {
		lineSymbolTo(a);
	}

	void addOutline(Anchor ctrl, Anchor to) {
		curveSymbolTo(ctrl, to);
	}

	void addLine(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}

	void addLine(Anchor a, boolean filled, int color) {
		setIndexedSymbol(a, filled, color);
	}

	void addEdge(Anchor a, boolean filled) {
		setEmptySymbol(a, filled);
	}

	void addPanel(Anchor a) {
		setUnfilledSymbol(a);
	}

	void addPanel(Anchor c1, Anchor c2, Anchor to) {
		cubicSymbolTo(c1, c2, to);
	}

	/** Places a text label; see {@link #addLabel}. */
	void addText(String text, double size, double height, double xCoef, double yCoef, int modifier, int slot) {
		addLabel(text, size, height, xCoef, yCoef, modifier, slot);
	}

	void startLine(Anchor a) {
		setUnfilledSymbol(a);
	}

	void addCurve(Anchor from, Anchor to, double width) {
		addSymbolLine(from, to, width);
	}

	void setFillPattern(boolean repeat, float width, LineStyle style, float... dashes) {
		addFill(repeat, width, style, dashes);
	}

	// The steps of a parsed symbol program call these.

	Anchor drawSpan(Anchor a, double xBase, double xOffset, double xScale, double yBase, double yOffset, double yScale) {
		return setSidePoints(a, xBase, xOffset, xScale, yBase, yOffset, yScale);
	}

	void drawRect(Anchor point1, double rX, Anchor point2, double rY, Anchor point3, double rZ, Anchor point4, double rW,
			boolean filled, boolean symbolEnabled, int side, String text, FillPattern fp, double scaleFactor) {
		drawSidesFull(point1, rX, point2, rY, point3, rZ, point4, rW, filled, symbolEnabled, side, text, fp, scaleFactor);
	}

	void drawMargin(Anchor a, String text) {
		setText(a, text);
	}

	void drawMargin(Anchor a, boolean free, boolean colored, int color) {
		setFlaggedSymbol(a, free, colored, color);
	}

	void label(Anchor a) {
		lineSymbolTo(a);
	}

	void drawLine(Anchor a, Anchor b, double distance, float[] widths, LineStyle style, int color) {
		addGradient(a, b, distance, widths, style, color);
	}

	/** The pen and the points of a smooth outline (library steps SM) as x, y pairs, until the run ends. */
	private final ArrayDoubleList marks = new ArrayDoubleList();

	/** Adds a point of a smooth outline (library step SM), which starts at the pen. */
	void sideMark(Anchor a) {
		if (marks.isEmpty()) {
			marks.add(penX);
			marks.add(penY);
		}
		final Position p = a.computePoint();
		marks.add(p.x);
		marks.add(p.y);
	}

	/**
	 * Ends a smooth outline (library step SMC): the pending symbol runs through its points on a Catmull-Rom curve,
	 * round the first point too when the run ends where it began; the symbol stays open for CLOSE or more steps.
	 */
	void addShapeMark() {
		final int n = marks.size() / 2;
		final boolean loop = n > 2 && marks.get(0) == marks.get(2 * n - 2) && marks.get(1) == marks.get(2 * n - 1);
		for (int i = 0; i + 1 < n; i++) {
			final int a = i > 0 ? i - 1 : loop ? n - 2 : 0, d = i + 2 < n ? i + 2 : loop ? 1 : n - 1;
			cubicTo(marks.get(2 * i) + (marks.get(2 * i + 2) - marks.get(2 * a)) / 6,
					marks.get(2 * i + 1) + (marks.get(2 * i + 3) - marks.get(2 * a + 1)) / 6,
					marks.get(2 * i + 2) - (marks.get(2 * d) - marks.get(2 * i)) / 6,
					marks.get(2 * i + 3) - (marks.get(2 * d + 1) - marks.get(2 * i + 1)) / 6, marks.get(2 * i + 2),
					marks.get(2 * i + 3));
		}
		marks.clear();
	}

	void drawArrow(Anchor a, Anchor b) {
		setSymbolLine(a, b);
	}

	void drawTriangle(Anchor c1, Anchor c2, Anchor to) {
		cubicSymbolTo(c1, c2, to);
	}

	void drawCircle(Anchor a, double radius, boolean enabled, int color, FillPattern fp) {
		addIndexedSide(a, radius, enabled, color, fp);
	}

	void drawArc(Anchor box, Anchor corner, boolean enabled, boolean ok, int sideIndex, FillPattern fp) {
		addSideBetweenFlagged(box, corner, enabled, ok, sideIndex, fp);
	}

	void drawRing(String text, double size, double height, double xCoef, double yCoef, int modifier, int slot) {
		addLabel(text, size, height, xCoef, yCoef, modifier, slot);
	}

	void buildHandles() {
		commitSymbol();
	}

	void addEdges() {
		commitSymbol();
	}

	/** Draws the component; as {@link #buildShapes}. */
	public void paint(Canvas2 canvas, DisplayMode displayMode, Viewport viewport) {
		buildShapes(canvas, displayMode, viewport);
	}

	/**
	 * Draws the image of the given key or uri over the whole component, centred on the anchor and
	 * turned with the x axis.
	 */
	void addImage(Anchor a, String keyOrUri, float alpha, boolean cached) {
		Position p = a.computePoint();
		shapes.add(new ImageItem(keyOrUri, p.x, p.y, marginX, marginY, Math.atan2(xAxis.y, xAxis.x), alpha, cached));
	}

	/** Same as {@link #addImage}, for a cached bitmap. */
	void addBitmap(Anchor a, String key, float alpha, boolean cached) {
		addImage(a, key, alpha, cached);
	}
}
