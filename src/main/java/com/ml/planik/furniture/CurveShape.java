/*
 * Draws a free curve through a list of handle points, where coords2 holds x,y pairs, one pair per
 * handle. PathBuffer turns the handles into a dense smoothed point list plus a bounding box, and
 * caches them until invalidate sets pathDirty. Hit testing, handle picking, point moving and
 * visibility checks all read that cached buffer. rebuild, in contrast, strokes straight lines
 * between the raw coords2 pairs using the current line style. The thickness, style and dashScale
 * values are saved in saveAttributes under the keys the map constructor reads back.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.PathBuilder;
import com.ml.planik.Utils;
import com.ml.planik.command.AddPointCommand;
import com.ml.planik.command.DeleteCurvePointCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.Tool;
import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.Snapper;
import com.ml.planik.attach.strategy.AnchorStrategy;
import com.ml.planik.attach.strategy.SegmentAnchor;
import com.ml.planik.model.Figure;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Toggleable;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.c.measure.ValueCodec.BoundedDoubleCodec;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PointHolder;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurveShape extends ResizableFurniture implements Toggleable {
	/** Scratch anchor of the symbol. */
	final Anchor start = new Anchor();
	/**
	 * Static scratch target for projectToSegment, shared by every instance; handleAt reads its
	 * scale straight after each call.
	 */
	private static final Position ORIGIN = new Position(0, 0);

	// resolution in path
	private static final double RESOLUTION = 0.025;

	private static class PathBuffer extends PathBuilder {
		/**
		 * Flat x,y pairs of the smoothed path; the tail getters return the last pair and assume at
		 * least one pair is stored.
		 */
		private final ArrayDoubleList points = new ArrayDoubleList();
		private final BoundingBox pathView = new BoundingBox();

		@Override
		protected void addPoint(double x, double y) {
			points.add(x);
			points.add(y);
		}

		/**
		 * Recomputes the bounding box from every stored pair; isVisibleIn tests against this box.
		 */
		private void rebuildView() {
			pathView.reset();
			for (int i = 0; i < points.size(); i += 2) {
				pathView.includePoint(points.get(i), points.get(i + 1));
			}
		}

		@Override
		protected double getTailX() {
			return points.get(points.size() - 2);
		}

		@Override
		protected double getTailZ() {
			return points.get(points.size() - 1);
		}

		@Override
		protected void resetPoints() {
			points.clear();
		}
	}

	final private PathBuffer pathBuffer = new PathBuffer();
	private boolean pathDirty = true;

	private double thickness = 1;
	private double dashScale = 3;
	private Line.Style lineStyle = Line.Style.DASHED;

	/** 
	 * a point on the curve
	 */
	private class CurvePoint extends PointHolder {
		/**
		 * A negative index means handle number -index; a non-negative one is the buffer offset of
		 * a segment's start x.
		 */
		private final int index;
		private final double offset;

		private CurvePoint(final int index, final double offset) {
			this.index = index;
			this.offset = offset;
		}

		@Override
		public double[] getPoint() {
			if (index < 0) {
				// hit a handle
				double[] handle = getHandlePosition(-index);
				point[0] = handle[0];
				point[1] = handle[1];
			} else {
				// point on a path segment
				PathBuffer pb = getPathBuffer();
				double x1 = pb.points.get(index);
				double y1 = pb.points.get(index + 1);
				double x2 = pb.points.get(index + 2);
				double y2 = pb.points.get(index + 3);
				// Linear interpolation along the segment; offset 0.25 between (0,0) and (4,8)
				// gives (1,2).
				point[0] = x1 * (1.0 - offset) + x2 * offset;
				point[1] = y1 * (1.0 - offset) + y2 * offset;
			}
			return point;
		}
	}

	private PathBuffer getPathBuffer() {
		// Rebuilds only after invalidate, by joining the handles with lines, smoothing at 0.025
		// resolution and refreshing the bounding box.
		if (pathDirty) {
			pathBuffer.points.clear();
			final int numPoints = getHandleCount();
			for (int i = 0; i < numPoints; ++i) {
				boolean first = i == 0;
				double[] handle = getHandlePosition(i);
				if (first) {
					pathBuffer.moveTo(handle[0], handle[1], null);
				} else {
					pathBuffer.lineTo(handle[0], handle[1]);
				}
			}
			pathBuffer.smooth(RESOLUTION, null);
			pathBuffer.rebuildView();
			pathDirty = false;
		}
		return pathBuffer;
	}

	public CurveShape(final int id, final Figure figure) {
		super(id, figure, 1, 143, 221, 0, 191, 129, 67, 32, 0);
		thickness = 5.0;
	}

	public CurveShape(final Figure figure, final Preferences prefs) {
		super(IdGenerator.DEFAULT.next(), figure, 1, 143, 221, 0, 191, 129, 67, 32, 0);
		// The saved default thickness goes through isTooLarge, so it is clamped to 0..300.
		isTooLarge(prefs.getFloat("defLineThickness", 1f));
		dashScale = prefs.getFloat("defLinePatternScale", 3f);
	}

	public CurveShape(final Figure figure, final Map<String, String> input, final IdGenerator idGenerator) {
		super(resolveId(input, idGenerator), figure, 1, input);
		colors[0] = Utils.parseColor(input.get("color"), 0);
		thickness = Utils.parseDouble(input.get("width"));

		lineStyle = Line.Style.fromId(Utils.parseInt(input.get("style")));
		dashScale = Utils.parseDouble(input.get("dashScale"));
		// non-positive scales fall back to 1
		if (dashScale <= 0) {
			dashScale = 1;
		}
	}

	private CurveShape(final int id, final Figure figure, final CurveShape copy, final double offsetX,
			final double offsetY) {
		// The copy takes the original's style and stroke values, shifts its position by the given
		// offset, then invalidates before updateGeometry.
		super(id, copy, figure);
		thickness = copy.thickness;
		lineStyle = copy.lineStyle;
		dashScale = copy.dashScale;
		posX += offsetX;
		posY += offsetY;
		invalidate();
		updateGeometry();
	}

	@Override
	public double getLimitX() {
		return 299.0;
	}

	/**
	 * Clamps the given thickness to 0..300 and stores it; nothing is returned.
	 */
	private void isTooLarge(double edited) {
		if (edited < 0.0) {
			edited = 0.0;
		} else if (edited > 300.0) {
			edited = 300.0;
		}
		thickness = edited;
	}

	@Override
	public double getMaxWidth() {
		return 300.0;
	}

	@Override
	public boolean isOn() {
		return true;
	}

	@Override
	public double getMinWidth() {
		return 0;
	}

	@Override
	public boolean canResize() {
		return false;
	}

	@Override
	protected boolean isEditable() {
		return true;
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public String getShapeName() {
		return "curveshape";
	}

	@Override
	public AnchorStrategy createRenderer() {
		return new SegmentAnchor(this);
	}

	@Override
	public double hitTest(final double lc0, final double lc1, final double[] ignore) {
		// Writes 20000 into the caller's array before measuring.
		ignore[0] = 20000.0;
		PathBuffer pb = getPathBuffer();
		// iterate points
		double a0 = 0.0, a1 = 0.0;
		int i = 0;
		double distance = Double.MAX_VALUE;
		while (i < pb.points.size()) {
			final double b0 = pb.points.get(i++);
			final double b1 = pb.points.get(i++);
			// The first pair only primes the previous point, so i > 2 starts measuring at the
			// first real segment; an empty buffer returns Double.MAX_VALUE.
			if (i > 2) {
				double check = Utils.distanceToSegment(lc0, lc1, a0, a1, b0, b1);
				if (check < distance) {
					distance = check;
				}
			}
			a0 = b0;
			a1 = b1;
		}
		return distance;
	}

	@Override
	public double getValueAt(int i) {
		return thickness;
	}

	@Override
	public int getDimensionCount() {
		return 1;
	}

	@Override
	public Snapper createEditAction(final Model model, Level level, final ResizableFurniture.Handle h) {
		// Only the two end handles, index 0 and the last index, get wall snapping; inner handles
		// return no snapper.
		if (h.index > 0 && h.index < getHandleCount() - 1) {
			// inner handles don't snap
			return null;
		}
		return PathVisitors.wallsExceptVisitor(model, level, this);
	}

	@Override
	public com.ml.planik.model.Shape.Renderer createView(final Model model, final Preferences prefs, int ignore) {
		return new com.ml.planik.model.Shape.Renderer() {
			@Override
			public void render(Level level) {
			}

			@Override
			public void update(double newValue, Model model, Level level) {
				// The renderer's update sets the clamped thickness and invalidates; render draws
				// nothing itself.
				isTooLarge(newValue);
				invalidate();
			}

			@Override
			public OpeningView getOverlay() {
				return null;
			}
		};
	}

	@Override
	protected Shape cloneOn(final Figure figure, final double dx, final double dy, final IdGenerator idGenerator) {
		return new CurveShape(idGenerator.next(), figure, this, dx, dy);
	}

	@Override
	public PointHolder handleAt(double localX, double localY, double dist, List<Tool> tools) {
		// first handles
		final int numPoints = getHandleCount();
		int handleIndex = -1;
		// Finds the nearest handle strictly closer than dist, shrinking dist as it goes, so the
		// last equal distance does not win.
		for (int i = 0; i < numPoints; ++i) {
			double[] handle = getHandlePosition(i);
			double d = Utils.distance(handle[0], handle[1], localX, localY);
			if (d < dist) {
				dist = d;
				handleIndex = i;
			}
		}
		if (handleIndex != -1) {
			// A handle can be grabbed only when more than three exist, and grabbing it also offers
			// a delete command; handle 0 gives index 0, which takes CurvePoint's segment branch at
			// the first buffer point.
			if (numPoints > 3) {
				tools.add(new DeleteCurvePointCommand(handleIndex, this));
				return new CurvePoint(-handleIndex, 0);
			}
			// too few points to remove one
			return null;
		}
		// didn't hit a handle - hit the line?
		PathBuffer pb = getPathBuffer();

		int i = 0;
		int index = -1;
		double best = Double.MAX_VALUE;
		double a0 = 0.0, a1 = 0.0;
		double t = 0;
		while (i < pb.points.size()) {
			final double b0 = pb.points.get(i++);
			final double b1 = pb.points.get(i++);
			if (i > 2) {
				double check = Utils.projectToSegment(localX, localY, a0, a1, b0, b1, ORIGIN);
				if (check < best) {
					best = check;
					// i already points past the segment end, so i - 4 below is the offset of the
					// segment start; for the first segment i is 4 and the start is 0.
					index = i;
					t = ORIGIN.scale;
				}
			}
			a0 = b0;
			a1 = b1;
		}
		if (index != -1) {
			// hit the line, allow drag
			CurvePoint p = new CurvePoint(index - 4, t);
			tools.add(new AddPointCommand(this, p));
			return p;
		}
		return null;
	}

	@Override
	public void begin(final Model model, final Level level, final Viewport viewport, final ArrayDoubleList path) {
		// Appends the smoothed points, followed by -Double.MAX_VALUE as an end marker after this
		// curve's points.
		path.addAll(getPathBuffer().points);
		path.add(-Double.MAX_VALUE);
	}

	@Override
	public void applyLayout(final RenderContext renderer, final MatrixStack root, double layer) {
	}

	public void movePoint(final PointHolder p) {
		double[] pos = p.getPoint();
		final double x = pos[0];
		final double y = pos[1];

		// replace nearest point
		double dist = Double.MAX_VALUE;
		int existingPoint = -1;

		PathBuffer pb = getPathBuffer();
		// Handle 0 is never a target: the walk starts with handle 1 as t, and handleIndex is
		// already one past it.
		int handleIndex = 1;
		double[] handle = getHandlePosition(handleIndex++);
		double t0 = handle[0];
		double t1 = handle[1];
		int i = 0;
		double a0 = 0.0, a1 = 0.0;
		while (i < pb.points.size()) {
			final double b0 = pb.points.get(i++);
			final double b1 = pb.points.get(i++);
			if (i > 2) {
				// Distance is taken to the segment from the previous buffer point to the current
				// target handle, not to the next buffer point.
				double check = Utils.distanceToSegment(x, y, a0, a1, t0, t1);
				if (check < dist) {
					dist = check;
					existingPoint = handleIndex;
				}
			}
			// When the walk reaches a buffer point within 0.001 of the target handle, the next
			// handle becomes the target, stopping at the last one.
			if (Math.abs(t0 - b0) < 0.001 && Math.abs(t1 - b1) < 0.001 && handleIndex < getHandleCount()) {
				handle = getHandlePosition(handleIndex++);
				t0 = handle[0];
				t1 = handle[1];
			}
			a0 = b0;
			a1 = b1;
		}

		// hit a segment - move the connector to that point
		if (existingPoint != -1) {
			double[] local = toLocal(x, y);
			// existingPoint - 1 is the handle that was the target, so its x,y pair starts at twice
			// that; for example existingPoint 3 writes slots 4 and 5.
			int index = (existingPoint - 1) * 2;
			coords2.set(index, local[0]);
			coords2.set(index + 1, local[1]);
			invalidate();
		}
	}

	@Override
	public void setComponents(final ArrayList<Property> componentList) {
		// Dash scale only matters for patterned styles, so solid lines show no property.
		if (lineStyle != Line.Style.SOLID) {
			componentList.add(new Property(ValueType.NUMBER, "dashScale", dashScale,
					R.string.command_stuff_lineshape_dashscale,
					new BoundedDoubleCodec(true, false, "#.###", 0.1, 1000)));
		}
	}

	@Override
	public void collectComponents(List<Property> componentList, Level level, PlanController controller) {
		for (Property property : componentList) {
			if ("dashScale".equals(property.name)) {
				double edited = (Double) property.value;
				// Also stores the edit as the default under defLinePatternScale, the key the
				// preferences constructor reads.
				controller.document.setFloat("defLinePatternScale", (float) edited);
				boolean changed = !Utils.isZero(edited - dashScale);
				dashScale = edited;
				if (changed) {
					invalidate();
				}
			}
		}
	}

	@Override
	public void saveAttributes(Map<String, String> save) {
		super.saveAttributes(save);
		save.put("name", "curveshape");
		save.put("width", Utils.format(thickness));
		save.put("style", Utils.format(lineStyle.id));
		save.put("color", Utils.formatColor(colors[0]));
		save.put("dashScale", Utils.format(dashScale));
	}

	@Override
	public boolean isVisibleIn(final Viewport clip) {
		return clip.isVisible(getPathBuffer().pathView);
	}

	@Override
	public com.ml.planik.model.Shape.LockState getState(final int handleIndex) {
		return com.ml.planik.model.Shape.LockState.OK;
	}

	@Override
	public boolean allowsZero(final int handleIndex) {
		return true;
	}

	@Override
	protected void rebuild() {
		for (int i = 0; i < coords2.size();) {
			boolean first = (i == 0);
			double posX = coords2.get(i++);
			double posY = coords2.get(i++);
			if (first) {
				beginPath(setPosition(start, posX, posY), false, true, 0);
				// A thickness of 0 sets the stroke's first flag and uses width 1; dashes are
				// derived from the scale and the thickness.
				setStroke(thickness == 0, (float) (thickness == 0 ? 1 : thickness),
						lineStyle.pattern, lineStyle.getDashes(dashScale, thickness));
			} else {
				// Strokes straight lines between the raw handle pairs, not the smoothed buffer.
				lineTo(setPosition(start, posX, posY));
			}
		}
		finishStroke();
	}

	@Override
	public void toggle() {
		// Cycles through the four listed styles in order.
		lineStyle = Line.Style.next(lineStyle,
				Line.Style.SOLID,
				Line.Style.DASHED, Line.Style.DOTTED, Line.Style.DASH_DOT);
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Marks the smoothed buffer stale, so the next getPathBuffer call rebuilds it.
		pathDirty = true;
	}
}
