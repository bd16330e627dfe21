/*
 * Models a text label fixed to a parent ItemGroup at an offset from the parent's origin, with a
 * rotation angle, an optional handle point and a frame style. FrameStyle supplies the
 * style-specific drawing, palettes, default text and the renumbering of copied text. Handle is a
 * separate Tool that moves the handle point and keeps it outside the text box. Geometry methods
 * that use the frame (bounds, hit tests, corners) need a measured text size and return null, false
 * or nothing until TextLabel can measure it. Static scratch arrays are shared by every label, so
 * returned positions must be copied before the next call. The attribute-map constructor reads the
 * same keys that collectAttributes writes.
 */
package com.ml.planik.label;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.FurnitureRotateCommand;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.DimensionOptions;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Labelled;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Option;
import com.ml.planik.model.Room;
import com.ml.planik.model.Shape;
import com.ml.planik.model.Tool;
import com.ml.planik.model.XmlElement;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Component;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text labels with different display styles.
 */
public final class StyledLabel extends XmlElement implements Tool, Shape, Option, Labelled, DimensionOptions {
	/**
	 * The parent item group to which this label is attached.
	 */
	private ItemGroup parent;
	/** X position relative to the parent's origin. */
	private double offsetX;
	/** Y position relative to the parent's origin. */
	private double offsetY;
	/**
	 * Handle point relative to the label origin; its absolute position is parent origin + offset +
	 * handle. It is used for hit tests, bounds and overlays only when the style has a handle.
	 */
	private double handleX;
	private double handleY;
	/** Whether this is the primary label of its parent. */
	private boolean primary;
	/** Whether the label is locked. */
	private boolean locked;
	/** Whether moving is locked. */
	private boolean lockMove;
	/** Whether rotating is locked. */
	private boolean lockRotate;
	/**
	 * New labels start with the HANDLE style; the loading and copy constructors replace it.
	 */
	private FrameStyle style = FrameStyle.HANDLE;
	/**
	 * Separate Tool for dragging the handle point; it reads and writes this label's handleX and
	 * handleY.
	 */
	public final Handle handle = new Handle();
	/**
	 * Turns the measured text width and height into frame paths, corners and hit tests.
	 */
	private final WallCorners frame = new WallCorners(this);
	/**
	 * Reused by getView: each call resets and refills this one box, so callers share the same
	 * instance.
	 */
	private final BoundingBox canvas = new BoundingBox();
	/** Rotation angle. */
	private double angle;
	/**
	 * Raw template text: it is stored and saved as typed and rendered against the parent only in
	 * getText.
	 */
	private final TextTemplate text;
	/** The style with which to draw the text. */
	private final TextLabel textStyle;
	/**
	 * Colour of the BC2E frame, set through put with a non-zero index; it is saved as hex, or as
	 * an empty string when it is 0.
	 */
	private int frameColor;

	/**
	 * Shared by all instances; getPosition and getHandlePosition return this array itself, so any
	 * later call overwrites the values.
	 */
	private final static double[] tmpPos = new double[2];
	/**
	 * Shared scratch for measured width and height; getBounds returns it directly.
	 */
	private static final double[] sizeBuf = new double[2];

	/**
	 * Style of the label-specific frame surrounding the actual text.
	 *
	 */
	public enum FrameStyle {
		/**
		 * Draws nothing. fromName also falls back to this style for unknown keys.
		 */
		TRANSPARENT(false, "tr", 1) {
			@Override
			public void draw(Canvas2 g, double width, double height, StyledLabel self) {
			}
		},
		/**
		 * Two passes over the frame: first with drawPath's flag true in colour 0xdddddd, then with
		 * the flag false in colour 0. The last colour set is 0xdddddd.
		 */
		FRAME(false, "fr", 1) {
			@Override
			public void draw(Canvas2 g, double width, double height, StyledLabel self) {
				g.setColor(0);
				g.setStroke(1f, true);
				g.setColor(0xdddddd);
				self.frame.drawPath(g, width, height, true);
				g.setColor(0);
				self.frame.drawPath(g, width, height, false);
				g.setColor(0xdddddd);
			}
		},
		/**
		 * A wide white stroke under both frame paths, then a dashed 7-on/7-off black stroke over
		 * the flag-false path. Unlike the other styles it reports itself as not filled and has its
		 * own default text.
		 */
		DOTTED_FRAME(false, "dotfr", 1) {
			@Override
			public void draw(Canvas2 g, double width, double height, StyledLabel self) {
				g.setStroke(3f, false, true);
				g.setColor(0xffffff);
				self.frame.drawPath(g, width, height, false);
				self.frame.drawPath(g, width, height, true);
				g.setColor(0);
				g.setStroke(3f, false, true, 7, 7);
				self.frame.drawPath(g, width, height, false);
				g.setColor(0xdddddd);
			}

			@Override
			public String getDefaultText() {
				return "Lux reading";
			}

			@Override
			public boolean isFilled() {
				return false;
			}
		},
		/**
		 * Draws a leader from the label origin to the handle, with a circle at the handle. Both
		 * are drawn dark and wide first and light and narrow last, so the light parts stay on top
		 * of the frame.
		 */
		HANDLE(true, "ha", 1) {
			@Override
			public void draw(Canvas2 g, double width, double height, StyledLabel self) {
				final double handleX = self.handleX;
				final double handleY = self.handleY;
				double scale = g.getPixelScale() / g.getDotsPerInch();
				// The circle radius is the smaller of 2.5 scale units and a fifth of half the text
				// size. For a text size of 20, half size is 10, so it never exceeds 2.
				final double size = Math.min(2.5 * scale, self.getHalfSize() / 5);
				g.setColor(0);
				g.setStroke(3f, true);
				g.drawEllipse(handleX, handleY, size, size, false);
				// The inner stroke width is expressed in scale units. The dark line underneath is
				// 2 wider, so it shows as an outline around the light line.
				float w = (float) (size / 1.5 / scale);
				g.setStroke(2f + w, true);
				g.drawLine(0, 0, handleX, handleY);
				g.setStroke(1f, true);
				g.setColor(0xdddddd);
				self.frame.drawPath(g, width, height, true);
				g.setColor(0);
				self.frame.drawPath(g, width, height, false);
				g.setStroke(w, true);
				g.setColor(0xdddddd);
				g.drawLine(0, 0, handleX, handleY);
				g.setStroke(1f, true);
				g.drawEllipse(handleX, handleY, size, size, true);
			}

		},
		/**
		 * Page index 2. Copies of a BC2E label get the next free number for their text prefix
		 * through formatText.
		 */
		BC2E(true, "bc2e", 2) {
			// Returns the highest number captured by the pattern's group among the group's labels,
			// or 0 if no label matches. Labels with null text are ignored.
			private int maxNumber(ItemGroup itemGroup, Pattern pattern) {
				int max = 0;
				for (StyledLabel item : itemGroup.getLabels()) {
					String value = item.getTextString();
					if (value == null) continue;
					final Matcher m = pattern.matcher(value);
					if (!m.matches()) continue;
					// A digit run too long for an int is skipped.
					int aMax;
					try {
						aMax = Integer.valueOf(m.group(1));
					} catch (NumberFormatException e) {
						continue;
					}
					if (aMax > max) {
						max = aMax;
					}
				}
				return max;
			}

			@Override
			String formatText(String text, Model model) {
				// Splits the text into a non-digit prefix and trailing digits, for example "bc07"
				// into prefix "bc". Text with digits inside the prefix, such as "a1b", does not
				// match and is returned unchanged.
				final Matcher m = Pattern.compile("^(\\D+)\\d*$", Pattern.CASE_INSENSITIVE).matcher(text);
				if (m.matches()) {
					String nn = nextNumberFor(model, m.group(1));
					return m.group(1) + nn;
				} else {
					return text;
				}
			}

			// Scans, on the current level only: level labels, each room, the furniture inside each
			// room, and the level's free furniture. It returns the maximum found plus one.
			private String nextNumberFor(Model model, String prefix) {
				Level level = model.getCurrentLevel();
				// Pattern.quote makes regex characters in the prefix match literally. Matching
				// ignores case, so "BC03" counts for prefix "bc".
				Pattern pattern = Pattern.compile("^" + Pattern.quote(prefix) + "(\\d+)$", Pattern.CASE_INSENSITIVE);
				int max = maxNumber(level.labels, pattern);
				for (Room room : level.rooms) {
					max = Math.max(max, maxNumber(room, pattern));
					for (com.ml.planik.furniture.Shape component : room.furniture) {
						max = Math.max(max, maxNumber(component, pattern));
					}
				}
				for (com.ml.planik.furniture.Shape component : level.furniture.items) {
					max = Math.max(max, maxNumber(component, pattern));
				}
				// At least two digits: with no matches the result is "01", with a maximum of 3 it
				// is "04", and with 99 it is "100".
				return String.format("%02d", max + 1);
			}

			@Override
			public ColorPalette getTextType() {
				return ColorPalette.BC2E;
			}

			// Draws an arrowhead whose tip is at the handle and whose base lies diameter units
			// back toward the origin, plus a line from the origin to the base centre. The frame is
			// then drawn in white, flag true, and outlined in frameColor.
			@Override
			public void draw(Canvas2 g, double width, double height, StyledLabel self) {
				final double handleX = self.handleX;
				final double handleY = self.handleY;
				double diameter = self.getHalfSize() * 1.5;
				double arrowLength = GeometryUtils.length(handleX, handleY);
				// (vx, vy) is the unit vector from the handle toward the origin. For a handle at
				// (0,-40) it is (0,1).
				double vx = -handleX / arrowLength;
				double vy = -handleY / arrowLength;
				Canvas2.Path2 path = g.newPath();
				// Worked example: text size 20 gives diameter 15 and halfWidth 15/3.2 ≈ 4.69. The
				// base centre is at (0,-25) and the corners are at (±4.69,-25).
				double bcx = handleX + diameter * vx;
				double halfWidth = diameter / 1.6 / 2;
				// (hwx, hwy) is the half-width along the perpendicular (vy, -vx), so the base is
				// square to the arrow direction.
				double hwx = halfWidth * vy;
				double bcy = handleY + diameter * vy;
				double hwy = halfWidth * vx;
				path.moveTo(bcx + hwx, bcy - hwy);
				path.lineTo(handleX, handleY);
				path.lineTo(bcx - hwx, bcy + hwy);
				path.close();

				g.setColor(self.frameColor);
				g.fillPath(path);
				g.setStroke(2f, true);
				g.drawLine(0, 0, bcx, bcy);
				g.setColor(0xFFFFFF);
				self.frame.drawPath(g, width, height, true);
				g.setColor(self.frameColor);
				self.frame.drawPath(g, width, height, false);
			}

			// Reads the frame and text colours from preferences "defBc2eFrame" and "defBc2eText",
			// each defaulting to 0xb000.
			@Override
			public void loadDefaults(StyledLabel self, Preferences preferences) {
				self.frameColor = preferences.getInt("defBc2eFrame", 0xb000);
				self.textStyle.setLayer(preferences.getInt("defBc2eText", 0xb000));
			}

			@Override
			public ColorPalette getPalette() {
				return ColorPalette.BC2E;
			}
		};
		/**
		 * hasHandle switches on handle drawing, hit testing, bounds and overlays; key is the value
		 * saved as "bg"; index is what getType returns.
		 */
		public final boolean hasHandle;
		public final String key;
		private final int index;

		private FrameStyle(boolean hasHandle, String key, int pageIndex) {
			this.hasHandle = hasHandle;
			this.key = key;
			this.index = pageIndex;
		}

		/**
		 * Linear search by key. A null or unknown name gives TRANSPARENT, since key.equals(null)
		 * is false.
		 */
		static FrameStyle fromName(String n) {
			for (final FrameStyle style : values()) {
				if (style.key.equals(n)) {
					return style;
				}
			}
			return TRANSPARENT;
		}

		/** Draws the frame around the text at the origin. */
		protected abstract void draw(Canvas2 g, double width, double height, StyledLabel self);

		/** Returns the colour palette of the frame. */
		public ColorPalette getPalette() {
			return ColorPalette.NONE;
		}

		/** Returns the colour palette of the text. */
		public ColorPalette getTextType() {
			return ColorPalette.LABEL;
		}

		public String getDefaultText() {
			return "label";
		}

		public boolean isFilled() {
			return true;
		}

		/**
		 * By default copies keep their text; BC2E renumbers it.
		 */
		String formatText(String textFieldValue, Model model) {
			return textFieldValue;
		}

		/** Updates style defaults. */
		public void loadDefaults(StyledLabel self, Preferences preferences) {
		}
	}

	/**
	 * Handle coordinates are relative to the label origin. Absolute positions add the parent
	 * origin and the label offset.
	 */
	public class Handle implements Tool {
		public double getX() {
			return handleX;
		}

		public double getY() {
			return handleY;
		}

		public StyledLabel getOwner() {
			return StyledLabel.this;
		}

		/** Same as {@link #dragTo(double, double)}. */
		public void setPosition(final double x, final double y) {
			dragTo(x, y);
		}

		/** Same as {@link #dragTo(double, double)}. */
		public void setXY(final double x, final double y) {
			dragTo(x, y);
		}

		/**
		 * Returns Double.MAX_VALUE for styles without a handle, so the handle never wins a
		 * nearest-point search.
		 */
		public double distanceSquaredTo(final double x, final double y) {
			if (!style.hasHandle) return Double.MAX_VALUE;
			parent.getOrigin(tmpPos);
			return GeometryUtils.squaredDistance(x, y, tmpPos[0] + offsetX + handleX, tmpPos[1] + offsetY + handleY);
		}

		/** Pushes a value inside (-extent, extent) out to the nearest bound. */
		private double clampAxis(double extentOtherAxis, double value) {
			if (value >= 0 && value < extentOtherAxis) {
				value = extentOtherAxis;
			}
			if (value < 0 && value > -extentOtherAxis) {
				value = -extentOtherAxis;
			}
			return value;
		}

		@Override
		public void dragTo(final double x, final double y) {
			textStyle.tryMeasure(sizeBuf);
			final int textSize = textStyle.getSize();
			// Example: a 100×20 measurement with size 20 gives semiWidth 70 and semiHeight 30.
			double semiWidth = sizeBuf[0] / 2 + textSize, semiHeight = sizeBuf[1] / 2 + textSize;
			// xNear <=> x is clamped first
			boolean xNear = Math.abs(Math.abs(x) - semiWidth) < Math.abs(Math.abs(y) - semiHeight);
			// The axis whose box edge is nearer to the point is clamped first. For (10,5):
			// |10-70|=60 and |5-30|=25, so y goes first. cy becomes 30, and since 30 is no longer
			// below semiHeight, x stays 10, giving (10,30).
			double cx = x, cy = y;
			if (xNear) {
				if (cy < semiHeight && cy > -semiHeight) {
					cx = clampAxis(semiWidth, x);
				}
				if (cx < semiWidth && cx > -semiWidth) {
					cy = clampAxis(semiHeight, y);
				}
			} else {
				if (cx < semiWidth && cx > -semiWidth) {
					cy = clampAxis(semiHeight, y);
				}
				if (cy < semiHeight && cy > -semiHeight) {
					cx = clampAxis(semiWidth, x);
				}
			}
			handleX = cx;
			handleY = cy;
		}

		@Override
		public void put(final int index, final int layer) {
		}

		@Override
		public int get(final int layer) {
			return 0;
		}

		/**
		 * Adds the absolute handle point as one x,y pair to the coordinate list.
		 */
		@Override
		public void begin(final Model model, final Level baseLevel, Viewport dpiMetrics, final ArrayDoubleList renderer) {
			parent.getOrigin(tmpPos);
			renderer.add(tmpPos[0] + offsetX + handleX);
			renderer.add(tmpPos[1] + offsetY + handleY);
		}

		@Override
		public void attachTo(Level level, final Tool.ToolAction action) {
		}

		/**
		 * The handle merges only with its own label.
		 */
		@Override
		public boolean isMergeableWith(final Tool composer) {
			return composer == StyledLabel.this;
		}

		@Override
		public Dimension[] getSelectedItems(Model model, Level level) {
			return null;
		}

		/**
		 * Empty when there is no parent; otherwise a single marker at the absolute handle point.
		 */
		@Override
		public List<Overlay> listHandles(Model model, Level baseLevel, final double scale) {
			final List<Overlay> result = new ArrayList<>();
			if (parent == null) {
				return result;
			}
			parent.getOrigin(tmpPos);
			result.add(new MarkerOverlay(tmpPos[0] + offsetX + handleX, tmpPos[1] + offsetY + handleY));
			return result;
		}

		@Override
		public OpeningView[] getPanels() {
			return null;
		}

		@Override
		public ColorPalette getHandle(int i) {
			return ColorPalette.NONE;
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public boolean isCancellable() {
			return false;
		}
	}

	/**
	 * Distance from the origin to the rotation marker along y: height/2 + half size + 4·scale.
	 * Size 20 with scale 2 gives 28.
	 */
	private double lineOffset(final double scale) {
		double d = getHeight() / 2 + getHalfSize();
		// The marker moves to the opposite side (-28 in the example) when a handle style has its
		// handle below the origin, so the two do not overlap.
		return style.hasHandle && handleY > 0 ? -(d + scale * 4) : d + scale * 4;
	}

	/**
	 * With genid false the id is 0. The text size starts at 20. hasdefaultText decides whether the
	 * template gets every TextTemplate tag or none.
	 */
	public StyledLabel(ItemGroup parent, boolean hasdefaultText, boolean textmeasurable, boolean genid) {
		super(genid ? IdGenerator.DEFAULT.next() : 0);
		this.parent = parent;
		textStyle = new TextLabel(textmeasurable);
		textStyle.setSize(20);
		if (hasdefaultText) {
			this.text = new TextTemplate(TextTemplate.Tag.values());
		} else {
			this.text = new TextTemplate();
		}
	}

	/**
	 * The template is rendered against the parent. getBounds passes null for both units and level.
	 */
	public String getText(Model.Unit units, Level baseLevel) {
		return text.render(parent, baseLevel, units);
	}

	/** Text size. */
	public int getHeight() {
		return textStyle.getSize();
	}

	/**
	 * Integer division: a size of 15 gives 7.
	 */
	public int getHalfSize() {
		return textStyle.getSize() / 2;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Frame corners for the measured text size, or null if the text is not measured yet.
	 */
	public double[] getFrameCorners() {
		if (!textStyle.tryMeasure(sizeBuf)) return null;
		double[] result = new double[4];
		frame.getCorners(result, sizeBuf[0], sizeBuf[1]);
		return result;
	}

	/** The origin of this label in absolute coordinates. */
	public double[] getPosition() {
		parent.getOrigin(tmpPos);
		tmpPos[0] = tmpPos[0] + offsetX;
		tmpPos[1] = tmpPos[1] + offsetY;
		return tmpPos;
	}

	public int getPriority() {
		return -1;
	}

	/** The handle, in absolute coordinates. */
	public double[] getHandlePosition() {
		parent.getOrigin(tmpPos);
		tmpPos[0] = tmpPos[0] + offsetX + handleX;
		tmpPos[1] = tmpPos[1] + offsetY + handleY;
		return tmpPos;
	}

	/** Marks the measured size stale. */
	public void resetSize() {
		textStyle.invalidate();
	}

	@Override
	public String[] getOptionLabels() {
		return Option.OptionKind.FONT_SIZE.getLabels();
	}

	@Override
	public int getValueIndex() {
		// Maps the current size to the closest FONT_SIZE entry, so sizes not in the list still
		// select an option.
		return GeometryUtils.nearestIndexInt(Option.OptionKind.FONT_SIZE.values, textStyle.getSize());
	}

	@Override
	public double getValueAt(int i) {
		return 0;
	}

	@Override
	public int getDimensionCount() {
		return 0;
	}

	/** A label has no countable items: -1, as for walls and doors. */
	@Override
	public int countItems() {
		return -1;
	}

	@Override
	public Shape.Renderer createView(Model model, Preferences temporaryDimensionWallpaper, int mainWallpaperId) {
		return null;
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(Shape view, int wallXI) {
		return null;
	}

	/**
	 * An empty box when there is no parent, and null when the text cannot be measured yet.
	 */
	public BoundingBox getView(Model model) {
		canvas.reset();
		if (parent == null) {
			return canvas;
		}
		if (!textStyle.tryMeasure(sizeBuf)) {
			return null;
		}
		parent.getOrigin(tmpPos);
		// The handle point widens the box only for styles that draw a handle.
		if (style.hasHandle) {
			canvas.includePoint(tmpPos[0] + offsetX + handleX, tmpPos[1] + offsetY + handleY);
		}
		frame.drawCorners(tmpPos[0] + offsetX, tmpPos[1] + offsetY, sizeBuf[0], sizeBuf[1], canvas);
		return canvas;
	}

	@Override
	public List<Overlay> listHandles(Model model, Level baseLevel, final double scale) {
		// At most two kinds of entries: the rotation marker, unless rotation is locked, and the
		// handle marker for handle styles.
		final List<Overlay> result = new ArrayList<>(2);
		if (!lockRotate) {
			parent.getOrigin(tmpPos);
			final double x = tmpPos[0] + getOffsetX();
			final double y = tmpPos[1] + getOffsetY();
			// The marker spans from the rotation point, lineOffset away on y, back to the label
			// origin.
			result.add(new MarkerOverlay(x, y + lineOffset(scale), x, y));
		}
		if (style.hasHandle) {
			result.addAll(handle.listHandles(model, baseLevel, scale));
		}
		return result;
	}

	/**
	 * The text is refreshed and measured first, because the frame size depends on it.
	 */
	public void drawLabel(Canvas2 g, final DisplayMode mode, final boolean preciseApproximations, Model.Unit displayUnit, Level baseLevel) {
		if (parent == null) {
			return;
		}
		textStyle.setText(getText(displayUnit, baseLevel));
		parent.getOrigin(tmpPos);
		final double width = textStyle.measureWidth(g);
		final double height = textStyle.measureHeight(g);
		final double y = height / 2.0;
		final double previousX = tmpPos[0] + offsetX;
		final double previousY = tmpPos[1] + offsetY;
		g.translate(previousX, previousY);
		// The frame and handle are drawn before the rotation, so they stay axis-aligned while only
		// the text turns.
		style.draw(g, width, height, this);
		g.rotate(angle);
		// The text is drawn shifted down by half its height from the origin.
		g.translate(0, y);
		textStyle.draw(g, mode, preciseApproximations);
		g.translate(0, -y);
		g.rotate(-angle);
		// The transforms are undone in reverse order, restoring the canvas to its state on entry.
		g.translate(-previousX, -previousY);
	}

	/**
	 * Grows the given bounds by the frame corners. When the text cannot be measured, for example
	 * without a canvas, an estimated size is used instead.
	 */
	public void accept(final BoundingBox bounds, final Model.Unit displayUnit, Level baseLevel) {
		textStyle.setText(getText(displayUnit, baseLevel));
		parent.getOrigin(tmpPos);
		if (!textStyle.tryMeasure(sizeBuf)) {
			textStyle.estimateBounds(sizeBuf);
		}
		frame.drawCorners(tmpPos[0] + offsetX, tmpPos[1] + offsetY, sizeBuf[0], sizeBuf[1], bounds);
	}

	/**
	 * Returns the shared sizeBuf, which the next measurement overwrites.
	 */
	public double[] getBounds(Canvas2 g) {
		textStyle.setText(getText(null, null));
		textStyle.measure(g, sizeBuf);
		return sizeBuf;
	}

	@Override
	public boolean accept(DxfWriter writer, Model.Unit unit, Level baseLevel) throws IOException {
		String text = getText(unit, baseLevel);
		// A label with no rendered text writes nothing and still reports success.
		if (text == null) {
			return true; // not actually an error
		}
		// The text size is scaled by the zoom percentage when the text style is zoomed, then by
		// the fixed factor 142/200.
		final double textHeight = getHeight() * (textStyle.zoomed ? ViewSettings.scalePercent : 100) / 100 * 142 / 200;

		final double[] positions = getPosition();
		// The origin is copied out here because getHandlePosition below reuses the same tmpPos
		// array.
		final double x = positions[0], y = positions[1];

		// The '²' character is written as a plain '2'.
		BoundingBox bounds = writer.layoutText(text.replace('²', '2'), positions[0], positions[1], angle, textHeight, true);
		final double x0 = bounds.getMinX(), y0 = bounds.getMinY(), x1 = x0 + bounds.getWidth(), y1 = y0
				+ bounds.getHeight();
		// The handle is rotated by -angle into the unrotated text frame, so it can be clipped
		// against the axis-aligned text bounds.
		final double[] pos2 = getHandlePosition();
		GeometryUtils.rotateAround(pos2, x, y, -angle);
		// HANDLE has no break, so it continues into FRAME and writes the four frame edges as well.
		switch (getStyle()) {
		case HANDLE:
			// Handle line clipped to the text bounds
			final double[] end = bounds.clipSegment(bounds.getCenterX(), bounds.getCenterY(), pos2[0], pos2[1]);
			// The clip point is rotated back by angle. The handle is fetched again as pos3 because
			// pos2 was rotated in place.
			if (end != null) {
				final double[] pos3 = getHandlePosition();
				GeometryUtils.rotateAround(end, x, y, angle);
				writer.writeLine(Canvas2.DrawLayer.TEXT, end[0], end[1], pos3[0], pos3[1]);
			}
		// Writes the bottom, right, top and left edges of the text box, each corner rotated by
		// angle about the origin.
		case FRAME:
			final double[] cornerA = new double[2], cornerB = new double[2];
			cornerA[0] = x0;
			cornerA[1] = y0;
			GeometryUtils.rotateAround(cornerA, x, y, angle);
			cornerB[0] = x1;
			cornerB[1] = y0;
			GeometryUtils.rotateAround(cornerB, x, y, angle);
			writer.writeLine(Canvas2.DrawLayer.TEXT, cornerA[0], cornerA[1], cornerB[0], cornerB[1]);
			cornerA[0] = x1;
			cornerA[1] = y1;
			GeometryUtils.rotateAround(cornerA, x, y, angle);
			writer.writeLine(Canvas2.DrawLayer.TEXT, cornerA[0], cornerA[1], cornerB[0], cornerB[1]);
			cornerB[0] = x0;
			cornerB[1] = y1;
			GeometryUtils.rotateAround(cornerB, x, y, angle);
			writer.writeLine(Canvas2.DrawLayer.TEXT, cornerA[0], cornerA[1], cornerB[0], cornerB[1]);
			cornerA[0] = x0;
			cornerA[1] = y0;
			GeometryUtils.rotateAround(cornerA, x, y, angle);
			writer.writeLine(Canvas2.DrawLayer.TEXT, cornerA[0], cornerA[1], cornerB[0], cornerB[1]);
			break;
		// Other styles write only the text.
		default:
			break;
		}
		return true;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> target) {
	}

	/**
	 * The style's page index: 1 for most styles, 2 for BC2E.
	 */
	@Override
	public int getType() {
		return style.index;
	}

	public HitResult getParentHitResult() {
		return parent.getHitResult();
	}

	@Override
	public HitResult getStyle2() {
		return null;
	}

	public void setTextOnly(final String text) {
		this.text.setTemplate(text);
	}

	@Override
	public void setLabel(final String text) {
		setTextOnly(text);
	}

	/**
	 * Restores a saved label. The text always gets every TextTemplate tag. Numbers go through the
	 * GeometryUtils parse helpers.
	 */
	public StyledLabel(ItemGroup ownedBy, Map<String, String> attributes, IdGenerator idg) {
		super(resolveId(attributes, idg));
		parent = ownedBy;
		text = new TextTemplate(TextTemplate.Tag.values());
		setTextOnly(attributes.get("text"));
		textStyle = new TextLabel(true);
		textStyle.setSize(GeometryUtils.parseIntOrZero(attributes.get("height")));
		textStyle.setLayer(GeometryUtils.parseFlagCode(attributes.get("color")));
		offsetX = GeometryUtils.parseDoubleOrZero(attributes.get("x"));
		offsetY = GeometryUtils.parseDoubleOrZero(attributes.get("y"));
		handleX = GeometryUtils.parseDoubleOrZero(attributes.get("hx"));
		handleY = GeometryUtils.parseDoubleOrZero(attributes.get("hy"));
		// An unknown or missing "bg" falls back to TRANSPARENT through fromName.
		style = FrameStyle.fromName(attributes.get("bg"));
		primary = "1".equals(attributes.get("primary"));
		// Labels owned by a Level.LabelHolder are never loaded as locked.
		locked = ownedBy instanceof Level.LabelHolder ? false : "1".equals(attributes.get("locked"));
		lockMove = "1".equals(attributes.get("lockMove"));
		lockRotate = "1".equals(attributes.get("lockRotate"));
		// The saved angle is snapped with FurnitureRotateCommand.snapAngle before use.
		angle = FurnitureRotateCommand.snapAngle(GeometryUtils.parseDoubleOrZero(attributes.get("angle")));
		frameColor = GeometryUtils.parseHexOr(attributes.get("frameColor"), 0);
	}

	/**
	 * Copies every field but takes a new id from idg. The text passes through the style's
	 * formatText, so BC2E copies are numbered against firstMap's current level.
	 */
	public StyledLabel(ItemGroup ownedBy, StyledLabel original, Model firstMap, IdGenerator idg) {
		super(idg.next());
		parent = ownedBy;
		text = new TextTemplate(TextTemplate.Tag.values());
		textStyle = new TextLabel(true);

		setTextOnly(original.style.formatText(original.text.getTemplate(), firstMap));
		textStyle.setSize(original.textStyle.getSize());
		textStyle.setLayer(original.textStyle.getLayer());
		offsetX = original.offsetX;
		offsetY = original.offsetY;
		handleX = original.handleX;
		handleY = original.handleY;
		style = original.style;
		// A copy in the same parent is never primary, so the original keeps that role.
		primary = ownedBy == original.parent ? false : original.primary;
		locked = original.locked;
		lockMove = original.lockMove;
		lockRotate = original.lockRotate;
		angle = original.angle;
		frameColor = original.frameColor;
	}

	/** Whether the point lies on the text frame, within the tolerance. */
	public boolean isInsideFrame(final double absX, final double absY, final double tolerance) {
		if (parent == null) {
			return false;
		}
		parent.getOrigin(tmpPos);
		if (!textStyle.tryMeasure(sizeBuf)) {
			return false;
		}
		final double x = absX - tmpPos[0] - offsetX;
		final double y = absY - tmpPos[1] - offsetY;
		return frame.hitTest(x, y, sizeBuf[0], sizeBuf[1], tolerance);
	}

	/**
	 * True when the point lies within scale of the rotation marker, which sits lineOffset from the
	 * origin on y.
	 */
	public boolean isNear(final double absX, final double absY, final double scale) {
		parent.getOrigin(tmpPos);
		// Example: with a lineOffset of 28 and scale 2, the point must lie within 2 units of (x,
		// y+28).
		double d = lineOffset(scale);
		final double dx = (tmpPos[0] + getOffsetX()) - absX;
		final double dy = (tmpPos[1] + getOffsetY() + d) - absY;
		return dx * dx + dy * dy < scale * scale;
	}

	/**
	 * Moves the whole label; x and y are stored as the offset from the parent origin.
	 */
	@Override
	public void dragTo(double x, double y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Index 0 sets the text colour layer; any other index sets frameColor. get mirrors this.
	 */
	@Override
	public void put(int wallPartI, int layer) {
		if (wallPartI == 0) {
			textStyle.setLayer(layer);
		} else {
			frameColor = layer;
		}
	}

	/**
	 * Applies the chosen FONT_SIZE entry and saves it as "defLabelFont".
	 */
	@Override
	public void setValue(int valueIndex, Preferences p) {
		textStyle.setSize(Option.OptionKind.FONT_SIZE.values[valueIndex]);
		p.setInt("defLabelFont", Option.OptionKind.FONT_SIZE.values[valueIndex]);
	}

	/**
	 * Adds the frame corners to the coordinate list, or nothing when there is no parent or no
	 * measurement.
	 */
	@Override
	public void begin(Model model, Level baseLevel, Viewport dpiMetrics, ArrayDoubleList renderer) {
		if (parent == null) {
			return;
		}
		parent.getOrigin(tmpPos);
		if (!textStyle.tryMeasure(sizeBuf)) return;
		frame.addCorners(tmpPos[0] + offsetX, tmpPos[1] + offsetY, sizeBuf[0], sizeBuf[1], renderer);
	}

	/**
	 * The keys match those read by the loading constructor. Flags are written as "1" or empty, and
	 * the loader reads anything other than "1" as false.
	 */
	@Override
	public void collectAttributes(Map<String, String> attributes) {
		attributes.put("name", "styledLabel");
		attributes.put("text", text.getTemplate());
		attributes.put("height", GeometryUtils.format(textStyle.getSize()));
		attributes.put("color", GeometryUtils.formatColor(textStyle.getLayer()));
		attributes.put("x", GeometryUtils.format(offsetX));
		attributes.put("y", GeometryUtils.format(offsetY));
		attributes.put("hx", GeometryUtils.format(handleX));
		attributes.put("hy", GeometryUtils.format(handleY));
		attributes.put("bg", style.key);
		attributes.put("primary", primary ? "1" : "");
		attributes.put("locked", locked ? "1" : "");
		attributes.put("lockMove", lockMove ? "1" : "");
		attributes.put("lockRotate", lockRotate ? "1" : "");
		attributes.put("angle", GeometryUtils.format(angle));
		// A frameColor of 0 is written as an empty string, which the loader turns back into its
		// default of 0.
		attributes.put("frameColor", frameColor != 0 ? GeometryUtils.formatHex(frameColor) : "");
	}

	@Override
	public void setMoveLocked(boolean set) {
		lockMove = set;
	}

	@Override
	public boolean isMergeableWith(Tool composer) {
		return false;
	}

	@Override
	public void setRotationLocked(boolean set) {
		lockRotate = set;
	}

	@Override
	public void setSizeLocked(boolean set) {
	}

	@Override
	public boolean allowsZero(int index) {
		return false;
	}

	@Override
	public int get(int index) {
		return index == 0 ? textStyle.getLayer() : frameColor;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public String getLabel() {
		return getTextString();
	}

	/**
	 * Only a non-primary label on a room or component that has more than one label counts as
	 * group-movable.
	 */
	public boolean isGroupMovable() {
		return !primary && parent != null && (parent instanceof Room || parent instanceof Component)
				&& parent.getLabels().size() > 1;
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	/**
	 * Moving to a new parent keeps the absolute position by recomputing the offset from the new
	 * origin. Passing null detaches the label and leaves its offset unchanged.
	 */
	public void setParent(final ItemGroup newParent) {
		if (newParent == parent) return;
		// The label is removed from the old parent's list before the new parent is set.
		parent.getLabels().remove(this);
		if (newParent != null) {
			double[] pos = getPosition();
			// The position is copied out before newParent.getOrigin overwrites the shared tmpPos.
			final double preX = pos[0], preY = pos[1];
			newParent.getOrigin(tmpPos);
			offsetX = preX - tmpPos[0];
			offsetY = preY - tmpPos[1];
			// A label never arrives in a new parent as its primary label.
			primary = false;
			newParent.getLabels().add(this);
		}
		parent = newParent;
	}

	/**
	 * Setting true first clears every sibling, including this label, then marks this one, so a
	 * parent has at most one primary label.
	 */
	public void setPrimary(final boolean primary) {
		if (primary) {
			// Only one primary label per parent
			if (parent != null) {
				for (StyledLabel sibling : parent.getLabels()) {
					sibling.setPrimary(false);
				}
			}
		}
		this.primary = primary;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	/**
	 * When switching to a handle style with the handle at the origin, the handle is placed at
	 * (size, -2·size), for example (20,-40) for size 20.
	 */
	public void setStyle(final FrameStyle newStyle) {
		style = newStyle;
		if (newStyle.hasHandle && handleX == 0 && handleY == 0) {
			handleX = textStyle.getSize();
			handleY = -textStyle.getSize() * 2;
		}
	}

	public void setHeight(int i) {
		textStyle.setSize(i);
	}

	@Override
	public void attachTo(Level level, Tool.ToolAction action) {
	}

	public void setLocked(boolean lock) {
		this.locked = lock;
	}

	// ===== Model values

	@Override
	public ColorPalette getHandle(int paletteId) {
		// Palette 0 is the text colour palette; any other index is the frame palette.
		return paletteId == 0 ? style.getTextType() : style.getPalette();
	}

	@Override
	public Shape.LockState getState(int pos) {
		return null;
	}

	@Override
	public int getOptionTitleRes() {
		return R.string.property_custom_setHeight;
	}

	public boolean isResizable() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	public FrameStyle getStyle() {
		return style;
	}

	/**
	 * Tests the raw template, not the rendered text.
	 */
	public boolean isBlank() {
		return GeometryUtils.isBlank(getTextString());
	}

	public String getTextString() {
		return text.getTemplate();
	}

	@Override
	public Model.Unit getDimensionUnit(int cornerIndex) {
		return null;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public boolean isPrimary() {
		return primary;
	}

	public boolean isAttachedToShape() {
		return parent instanceof Room || parent instanceof Component;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public boolean isMoveLocked() {
		return lockMove;
	}

	@Override
	public boolean isRotationLocked() {
		return lockRotate;
	}

	/** Same as {@link #isRotationLocked()}. */
	public boolean isRotateLocked() {
		return lockRotate;
	}

	/** Size locks are not kept for labels. */
	@Override
	public boolean isSizeLocked() {
		return false;
	}

	/** Same as {@link #isRotationLocked()}. */
	public boolean isAngleLocked() {
		return isRotationLocked();
	}

	/** Same as {@link #isInsideFrame(double, double, double)}. */
	public boolean hitTest(final double absX, final double absY, final double tolerance) {
		return isInsideFrame(absX, absY, tolerance);
	}

	/** Same as {@link #setStyle(FrameStyle)}. */
	public void setFrameStyle(final FrameStyle newStyle) {
		setStyle(newStyle);
	}

}
