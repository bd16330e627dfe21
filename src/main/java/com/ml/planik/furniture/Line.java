package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Snapper;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.Figure;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.dxf.DxfWriter.LineStyle;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

import java.util.Map;

/**
 * A straight line between two handles (XML element "lineshape"). It is stroked with a dash
 * pattern in its colour, may end in arrows, and may carry a labelled preset ({@link Entry}).
 * A line of zero thickness is a hidden guide line: it is kept and selectable but not stroked.
 */
public class Line extends ResizableFurniture {

	/** Dash pattern of the stroke; {@link #code} is what is saved. */
	public enum Pattern {
		SOLID(0, LineStyle.SOLID), DASHED(1, LineStyle.DASHED), DOTTED(2, LineStyle.DOTTED), DASH_DOT(3, LineStyle.DASHDOT);

		public final int code;
		final LineStyle dxf;
		/** True for a pattern the pattern command passes over; every pattern is offered. */
		public final boolean skip = false;

		Pattern(int code, LineStyle dxf) {
			this.code = code;
			this.dxf = dxf;
		}

		/** An unknown code gives SOLID. */
		public static Pattern fromCode(int code) {
			for (Pattern p : values()) {
				if (p.code == code) {
					return p;
				}
			}
			return SOLID;
		}

		/** Dash and gap lengths, growing with the scale and the stroke width; null for a solid stroke. */
		float[] getDashes(double scale, double thickness) {
			float unit = (float) (scale * Math.max(1, thickness));
			switch (this) {
			case DASHED:
				return new float[] { 3 * unit, 2 * unit };
			case DOTTED:
				return new float[] { unit, unit };
			case DASH_DOT:
				return new float[] { 3 * unit, unit, unit, unit };
			default:
				return null;
			}
		}
	}

	/** Style of a line tool: its dash pattern and its arrow ends. */
	public enum Style {
		SOLID(0, Pattern.SOLID, 0), DASHED(1, Pattern.DASHED, 0), DOTTED(2, Pattern.DOTTED, 0), DASH_DOT(3, Pattern.DASH_DOT, 0),
		ARROW(4, Pattern.SOLID, 1), DOUBLE_ARROW(5, Pattern.SOLID, 2);

		public final int id;
		/** Line type of the stroke, as drawn and exported. */
		public final LineStyle pattern;
		final Pattern dash;
		/** 0 none, 1 at the end, 2 at both ends. */
		final int arrows;

		Style(int id, Pattern dash, int arrows) {
			this.id = id;
			this.dash = dash;
			this.pattern = dash.dxf;
			this.arrows = arrows;
		}

		/** @return the key under which the palette remembers this tool */
		public String getKey() {
			return "lineStyle" + id;
		}

		public float[] getDashes(double scale, double thickness) {
			return dash.getDashes(scale, thickness);
		}

		/** An unknown id gives SOLID. */
		public static Style fromId(int id) {
			for (Style s : values()) {
				if (s.id == id) {
					return s;
				}
			}
			return SOLID;
		}

		/** @return the style after current in cycle, wrapping round; the first one if current is not in it */
		public static Style next(Style current, Style... cycle) {
			for (int i = 0; i < cycle.length; i++) {
				if (cycle[i] == current) {
					return cycle[(i + 1) % cycle.length];
				}
			}
			return cycle[0];
		}
	}

	/** Labelled line presets: the text is written at the middle of the line. */
	public enum Entry {
		DOUBLE(0, "", Pattern.SOLID), HELITECH_WR(1, "WR", Pattern.DASHED), HELITECH_HW_W(2, "HW-W", Pattern.DASHED),
		HELITECH_SPD(3, "SPD", Pattern.DASH_DOT), HELITECH_HW(4, "HW", Pattern.DASHED), HELITECH_GE(5, "GE", Pattern.DOTTED);

		public final int id;
		public final String text;
		public final Pattern pattern;

		Entry(int id, String text, Pattern pattern) {
			this.id = id;
			this.text = text;
			this.pattern = pattern;
		}

		/** @return the entry with this id, or null */
		static Entry fromId(int id) {
			for (Entry e : values()) {
				if (e.id == id) {
					return e;
				}
			}
			return null;
		}
	}

	/** A grabbed point of a line; moving it moves the whole line by the same amount. */
	public static final class Point {
		final double offsetX, offsetY;

		public Point(double x, double y, Line line) {
			offsetX = x - line.getX();
			offsetY = y - line.getY();
		}
	}

	/** Default length of a new line. */
	private static final double LENGTH = 100;

	private Style style;
	private Pattern pattern;
	private final Entry entry;
	private double thickness;
	private double dashScale = 3;

	private Line(int id, Figure plan, double thickness, Style style, Pattern pattern, Entry entry) {
		super(id, plan, 1, 0, 0, LENGTH, 0);
		this.thickness = thickness;
		this.style = style;
		this.pattern = pattern;
		this.entry = entry;
	}

	/** A line of the given style, with the preferred thickness and dash scale. */
	public Line(Figure plan, Preferences prefs, Style style) {
		this(IdGenerator.DEFAULT.next(), plan, prefs.getFloat("defLineThickness", 1f), style, style.dash, null);
		dashScale = prefs.getFloat("defLinePatternScale", 3f);
	}

	/** A plain line with the given pattern, with the preferred thickness and dash scale. */
	public Line(Figure plan, Preferences prefs, Pattern pattern) {
		this(IdGenerator.DEFAULT.next(), plan, prefs.getFloat("defLineThickness", 1f), Style.SOLID, pattern, null);
		dashScale = prefs.getFloat("defLinePatternScale", 3f);
	}

	/** A line of a labelled preset. */
	public Line(Figure plan, Entry entry) {
		this(IdGenerator.DEFAULT.next(), plan, 1, Style.SOLID, entry.pattern, entry);
	}

	/** A sample line, as the palette icons show it. */
	public Line(int id, Figure plan, double thickness, Style style) {
		this(id, plan, thickness, style, style.dash, null);
	}

	/** A sample line of a labelled preset, as the palette icons show it. */
	public Line(int id, Figure plan, Entry entry) {
		this(id, plan, 1, Style.SOLID, entry.pattern, entry);
	}

	public Line(Figure plan, Map<String, String> attrs, IdGenerator ids) {
		super(resolveId(attrs, ids), plan, 1, attrs);
		colors[0] = GeometryUtils.parseHexOr(attrs.get("color"), 0);
		thickness = GeometryUtils.parseDoubleOrZero(attrs.get("width"));
		style = Style.fromId(GeometryUtils.parseIntOrZero(attrs.get("style")));
		pattern = Pattern.fromCode(GeometryUtils.parseIntOrZero(attrs.get("pattern")));
		entry = GeometryUtils.isBlank(attrs.get("entry")) ? null : Entry.fromId(GeometryUtils.parseIntOrZero(attrs.get("entry")));
		dashScale = GeometryUtils.parseDoubleOrZero(attrs.get("dashScale"));
		if (dashScale <= 0) {
			dashScale = 1;
		}
	}

	private Line(int id, Figure plan, Line copy, double x, double y) {
		super(id, copy, plan);
		thickness = copy.thickness;
		style = copy.style;
		pattern = copy.pattern;
		entry = copy.entry;
		dashScale = copy.dashScale;
		posX = x;
		posY = y;
		markDirty();
		updateGeometry();
	}

	@Override
	protected Shape cloneOn(Figure plan, double x, double y, IdGenerator id) {
		return new Line(id.next(), plan, this, x, y);
	}

	/** @return end i in plan coordinates, as {@link #getHandlePosition(int)} */
	public double[] getPoint(int i) {
		return getHandlePosition(i);
	}

	/** @return end i in plan coordinates, as {@link #getHandlePosition(int)} */
	public double[] getCoords(int i) {
		return getHandlePosition(i);
	}

	public double getThickness() {
		return thickness;
	}

	/** @return true for a zero-thickness guide line, which is not stroked */
	public boolean isHidden() {
		return thickness <= 0;
	}

	/** @return true if the line keeps the colour of its preset */
	public boolean isColorless() {
		return entry != null;
	}

	public boolean canHavePattern() {
		return entry == null && !isHidden();
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
		markDirty();
	}

	/** @return true if the length is locked, so both ends must stay {@link #getReach()} apart */
	public boolean isLimited() {
		return isSizeLocked();
	}

	/** @return the squared length */
	public double getReach() {
		double[] a = getHandlePosition(0);
		double ax = a[0], ay = a[1];
		double[] b = getHandlePosition(1);
		return GeometryUtils.squaredDistance(ax, ay, b[0], b[1]);
	}

	/** A line has no swing side. */
	public boolean isSwingable() {
		return false;
	}

	/** A line fits any direction. */
	public boolean isFreeAt(double dx, double dy) {
		return true;
	}

	/** Moves the line so that the grabbed point lies at x, y. */
	public void movePointTo(Point p, double x, double y) {
		posX = x - p.offsetX - plan.getOffsetX();
		posY = y - p.offsetY - plan.getOffsetY();
		markDirty();
		updateGeometry();
	}

	@Override
	protected boolean isEditable() {
		return true;
	}

	@Override
	public boolean canResize() {
		return false;
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public String getShapeName() {
		return "lineshape";
	}

	@Override
	public Snapper createEditAction(Model model, Level level, Handle handle) {
		return new Snapper();
	}

	@Override
	public double computeTop() {
		return 0;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 0;
	}

	@Override
	public double hitTest(double x, double y, double[] outUnderPointer) {
		outUnderPointer[0] = 20000.0;
		double[] a = getHandlePosition(0);
		double ax = a[0], ay = a[1];
		double[] b = getHandlePosition(1);
		return GeometryUtils.distanceToSegmentClamped(x, y, ax, ay, b[0], b[1]);
	}

	/** A line is drawn on the plan only. */
	@Override
	public void applyLayout(RenderContext renderer, MatrixStack stack, double height) {
	}

	@Override
	public void collectAttributes(Map<String, String> attrs) {
		super.collectAttributes(attrs);
		attrs.put("name", "lineshape");
		attrs.put("width", GeometryUtils.formatDefault(thickness));
		attrs.put("style", String.valueOf(style.id));
		attrs.put("pattern", String.valueOf(pattern.code));
		attrs.put("entry", entry == null ? "" : String.valueOf(entry.id));
		attrs.put("color", GeometryUtils.toHex(colors[0]));
		attrs.put("dashScale", GeometryUtils.formatDefault(dashScale));
	}

	@Override
	protected void rebuild() {
		if (isHidden()) {
			return;
		}
		double x1 = coords2.get(0), y1 = coords2.get(1), x2 = coords2.get(2), y2 = coords2.get(3);
		double len = GeometryUtils.length(x2 - x1, y2 - y1);
		// unit direction and normal; a zero-length line has no arrows or second stroke
		double ux = len > 0 ? (x2 - x1) / len : 0, uy = len > 0 ? (y2 - y1) / len : 0;
		if (entry == Entry.DOUBLE) {
			double d = thickness + 2;
			stroke(x1 - uy * d, y1 + ux * d, x2 - uy * d, y2 + ux * d);
			stroke(x1 + uy * d, y1 - ux * d, x2 + uy * d, y2 - ux * d);
		} else {
			stroke(x1, y1, x2, y2);
		}
		double head = 5 + 2 * thickness;
		if (style.arrows > 0) {
			arrow(x2, y2, ux, uy, head);
		}
		if (style.arrows > 1) {
			arrow(x1, y1, -ux, -uy, head);
		}
		if (entry != null && entry.text.length() > 0) {
			addText(translateBounds(pointA, (x1 + x2) / 2, (y1 + y2) / 2), entry.text, (float) (10 + thickness), false);
		}
	}

	/** Strokes one segment in local coordinates with the line's pattern and width. */
	private void stroke(double x1, double y1, double x2, double y2) {
		setFlaggedSymbol(translateBounds(pointA, x1, y1), false, !isColorless(), 0);
		// A zero thickness sets the first stroke flag and is drawn with width 1, as for curves.
		addFill(thickness == 0, (float) (thickness == 0 ? 1 : thickness), pattern.dxf, pattern.getDashes(dashScale, thickness));
		lineSymbolTo(translateBounds(pointB, x2, y2));
		commitSymbol();
	}

	/** Two strokes back from the tip (x, y) against the direction (ux, uy). */
	private void arrow(double x, double y, double ux, double uy, double head) {
		stroke(x, y, x - ux * head - uy * head / 2, y - uy * head + ux * head / 2);
		stroke(x, y, x - ux * head + uy * head / 2, y - uy * head - ux * head / 2);
	}
}
