package com.ml.planik.view;

import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.PdfPageLayout;

/**
 * Describes how to draw rulers, line and content
 */
public abstract class DisplayMode {
	/**
	 * Allows for adjusting the color on display, allowing tinting
	 * 
	 * @param colorValue
	 *            input color
	 * @return possibly the same, possibly another
	 */
	public int adjustColor(int colorValue) {
		return colorValue;
	}

	/**
	 * Solid object fill color
	 * 
	 */
	/**
	 * Color of text on the given layer of {@link TextStyle}; -1 is the default layer.
	 */
	public int getLayerColor(int layer) {
		return adjustColor(layer == TextStyle.OVERLAY ? ViewSettings.accentColor : 0);
	}

	public int getFillColor(Model model) {
		return model.getWallFillColor();
	}

	public int getFloorColor(Room room) {
		return room.floorColor;
	}

	/**
	 * @return {@code true} if the mode fills the view
	 */
	public abstract boolean fillsView();

	protected double gridSpacing;

	public void setGridSpacing(double spacing) {
		dirty |= spacing != gridSpacing;
		this.gridSpacing = spacing;
	}

	private boolean dirty;

	/** True once after the grid spacing changed. */
	public boolean isDirty() {
		final boolean wasDirty = dirty;
		dirty = false;
		return wasDirty;
	}

	/** Modes that can't be panned show a fixed picture, e.g. an export, and are not edited. */
	public boolean isReadOnly() {
		return !allowsPan();
	}

	/**
	 * Whether the grid is drawn (ViewSettings.isDimensionVisible): as {@link #showsRulers()} says,
	 * always in the editor, in exports as the gridExport setting says, never in previews.
	 */
	public boolean showsDimensions() {
		return showsRulers();
	}

	public boolean showsSymbols() {
		return true;
	}

	/** Same as {@link #showsSymbols()}. */
	public boolean isSymbolVisible() {
		return showsSymbols();
	}

	/** Same as {@link #showsSymbols()}. */
	public boolean isShowing() {
		return showsSymbols();
	}

	/** Restricted modes show hidden items and dimensions only on request. */
	public boolean isRestricted() {
		return false;
	}

	/** Where the grid starts: the left margin. */
	public double getOriginX() {
		return getMarginX();
	}

	/** Where the grid starts: the top margin. */
	public double getOriginY() {
		return getMarginY();
	}

	/** How far exported bounds are widened: the smallest margin. */
	public double getExpansion() {
		return getMinMargin();
	}

	/** Same as {@link #getScaleFactor()}. */
	public double getScale() {
		return getScaleFactor();
	}

	/** Same as {@link #includeBounds(BoundingBox, Canvas2.ActivityListener, Viewport)}. */
	public void fitBounds(BoundingBox bb, Canvas2.ActivityListener surface, Viewport viewport) {
		includeBounds(bb, surface, viewport);
	}

	/** Same as {@link #drawOutline(Canvas2, double, double, double, double, boolean)}. */
	public void drawSegment(final Canvas2 canvas, final double sx, final double sy, final double ex, final double ey, final boolean selected) {
		drawOutline(canvas, sx, sy, ex, ey, selected);
	}

	/** Same as {@link #drawOutline(Canvas2, double, double, double, double, boolean)}. */
	public void drawLine(final Canvas2 canvas, final double sx, final double sy, final double ex, final double ey, final boolean selected) {
		drawOutline(canvas, sx, sy, ex, ey, selected);
	}

	/**
	 * Lays the bounds out on the surface at the given scale, or fitted to the surface when the
	 * scale is 0.
	 */
	public void setupViewport(Viewport viewport, int surfaceWidth, int surfaceHeight, double surfaceX, double surfaceY,
			BoundingBox bb, double scale) {
		if (scale == 0) {
			final BoundingBox b = new BoundingBox(bb).inflateIfDegenerate();
			scale = Math.min(surfaceWidth / b.getWidth(), surfaceHeight / b.getHeight());
		}
		layout(viewport, surfaceWidth, surfaceHeight, surfaceX, surfaceY, bb, scale);
	}

	public double computeScale(PlanView pv, BoundingBox bb) {
		// compute scale
		Viewport viewport = pv.getProjection();
		final Canvas2.ActivityListener surface = pv.surface;
		final double surfaceWidth = surface.getWidth();
		final double surfaceHeight = surface.getHeight();
		// The tighter side limits the scale: surface 800x400 and bounds 100x100 give 400/100 = 4.
		final double sc = surfaceWidth / surfaceHeight > bb.getWidth() / bb.getHeight()? surfaceHeight / bb.getHeight(): surfaceWidth / bb.getWidth();
		// Zero or NaN falls back to 1; the result is also written into the viewport.
		viewport.scale = sc > 0 ? sc : 1;
		return viewport.scale;
	}

	/**
	 * Draws a room outline
	 * 
	 * @param canvas2
	 *            the canvas
	 * @param sx
	 *            start point x
	 * @param sy
	 *            start point y
	 * @param ex
	 *            end point x
	 * @param ey
	 *            end point y
	 * @param selected
	 *            {@code true} if selected
	 */
	public void drawOutline(final Canvas2 canvas2, final double sx, final double sy,
			final double ex, final double ey, final boolean selected) {
		// The selected flag is ignored here; shadow is drawn first so the white line stays on top.
		canvas2.setColor(ViewSettings.shadowColor);
		canvas2.setStroke(3, false);
		canvas2.drawLine(sx, sy, ex, ey);
		canvas2.setColor(0xffffff);
		canvas2.setStroke(1, false);
		canvas2.drawLine(sx, sy, ex, ey);
	}

	/**
	 * Draws infos on the scaling grid
	 * 
	 * @param canvas2
	 *            the canvas to print to
	 * @param unit
	 *            measurement unit
	 */
	public void drawGridInfo(final Canvas2 canvas2, final Model.Unit unit, PlanView pv) {
		// No grid spacing, no text.
		if (gridSpacing == 0) {
			return;
		}
		canvas2.setColor(0x000000);
		canvas2.drawText("Grid: " + unit.formatWithUnit(gridSpacing, true), false, 5, pv.surface.getHeight() - 5);
	}

	/**
	 * @return {@code true} if ruler must be drawn
	 */
	public boolean showsRulers() {
		return false;
	}
	
	/**
	 * @return {@code true} if grid must be drawn
	 */
	public boolean showsGrid() {
		return false;
	}
	
	/**
	 * @return {@code true} if zoom is supported
	 */
	public boolean allowsZoom() {
		return true;
	}
	
	/**
	 * @return {@code true} if future layout shall keep scale value
	 */
	public boolean isFixedScale() {
		return false;
	}

	/**
	 * @return {@code true} if panning is supported
	 */
	public boolean allowsPan() {
		return true;
	}

	public double getMinMargin() {
		return 0;
	}

	/**
	 * Allows modifying the bounds for this mode
	 * @param bb bounds
	 * @param surface view to include
	 * @param viewport converstion
	 */
	public void includeBounds(BoundingBox bb, Canvas2.ActivityListener surface, Viewport viewport) {
		// Bounds grow to cover the model positions of the surface corners (0, 0) and (width,
		// height).
		final double x = 0;
		final double y = 0;
		final double ex = surface.getWidth();
		final double ey = surface.getHeight();
		Position lu = viewport.toModel(x, y);
		Position ru = viewport.toModelScratch(ex, ey);
		bb.includeWallPoint(lu);
		bb.includeWallPoint(ru);
	}

	/**
	 * Positions the bounds centered on the surface
	 */
	public void layout(Viewport viewport, int surfaceWidth, int surfaceHeight, double surfaceX, double surfaceY,
			BoundingBox bb, double scale) {
		// The scale returned by the viewport is used for centering, not the requested one.
		double sc = viewport.setScale(scale, !isFixedScale());
		// Centers the bounds: surface 800, bounds width 100, scale 4 give dx = (800 - 400) / 2 =
		// 200.
		double dx = (surfaceWidth - bb.getWidth() * sc) / 2.0;
		double dy = (surfaceHeight - bb.getHeight() * sc) / 2.0;
		viewport.initialize(dx + surfaceX, dy + surfaceY, surfaceWidth, surfaceHeight, bb);
	}
	
	public boolean isTinted() {
		return false;
	}
	
	/**
	 * @return {@code true} if a border shall be painted
	 */
	public boolean hasBorder() {
		return true;
	}

	public int getOutlineColor() {
		return PlanView.ColorRole.WALLOUTLINE.color;
	}

	public int getBackgroundColor() {
		return 0x00ffffff;
	}

	/**
	 * How to scale the mode compared to edited model
	 * @return default 1/4
	 */
	public double getScaleFactor() {
		return 0.25;
	}

	/**
	 * @return left margin
	 */
	public double getMarginX() {
		return 0;
	}

	/**
	 * @return top margin
	 */
	public double getMarginY() {
		return 0;
	}
	
	public static final class FillTextMode extends DisplayMode {

		@Override
		public boolean fillsView() {
			return false;
		}

		@Override
		public boolean showsRulers() {
			return ViewSettings.showRulers;
		}

		@Override
		public boolean showsGrid() {
			return true;
		}
		
		@Override
		public boolean isFixedScale() {
			return true;
		}

		@Override
		public double getMinMargin() {
			return 10;
		}
	}
	
	/**
	 * Mode which positions the plan within page margins
	 */
	public static class LabeledGridMode extends DisplayMode {

		private double layoutX;
		private double layoutY;
		private double marginY;
		private double extraY;
		private double marginX;
		private double extraX;
		private double scaleOverride;
		private String labelText;

		@Override
		public double computeScale(PlanView pv, BoundingBox bb) {
			// An override of 0 means none, so the fitted scale is used.
			if (scaleOverride == 0.0) {
				return super.computeScale(pv, bb);
			}
			return scaleOverride;
		}

		@Override
		public void drawOutline(final Canvas2 canvas2, final double sx, final double sy,
				final double ex, final double ey, final boolean selected) {
			
			canvas2.setColor(0x000000);
			canvas2.setStroke(selected ? 2 : 1, true, false);
			canvas2.drawLine(sx, sy, ex, ey);
		}
		
		@Override
		public void drawGridInfo(final Canvas2 canvas, final Model.Unit unit, PlanView pv) {
			// Label and grid text are joined with ", "; with neither, nothing is drawn.
			StringBuilder text = new StringBuilder();
			if (labelText != null) {
				text.append(labelText);
			}
			if (gridSpacing != 0) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append("Grid: ");
				text.append(unit.formatWholeWithUnit(gridSpacing, true));
			}
			if (text.length() == 0) {
				return;
			}
			
			canvas.setFont("helvetica", false, 11);
			canvas.setColor(0x000000);
			// Text sits at the left margin, extraY above layoutY.
			canvas.drawText(text.toString(), false, marginX, layoutY - extraY);
		}
		

		/**
		 * Sets the PDF page layout
		 * @param p PDF page layout
		 * @param scale optional factor
		 * @param floorName optional label
		 */
		public void setLayout(PdfPageLayout p, double scale, String floorName) {
			// A scale of 0 keeps the fitted scale; floorName may be null.
			this.layoutX = p.layoutX;
			this.layoutY = p.layoutY;
			this.marginY = p.marginY;
			this.extraY = p.extraY;
			this.marginX = p.marginX;
			this.extraX = p.extraX;
			this.scaleOverride = scale;
			this.labelText = floorName;
		}

		@Override
		public void includeBounds(BoundingBox bb, Canvas2.ActivityListener surface, Viewport viewport) {
			// Same as the base version but with the surface rectangle shifted by the margins.
			final double x = marginX; // left margin
			final double y = marginY; // top margin
			final double ex = x + surface.getWidth();
			final double ey = y + surface.getHeight();
			Position lu = viewport.toModel(x, y);
			Position ru = viewport.toModelScratch(ex, ey);
			bb.includeWallPoint(lu);
			bb.includeWallPoint(ru);
		}
		
		@Override
		public void layout(Viewport viewport, int surfaceWidth, int surfaceHeight, double surfaceX, double surfaceY,
				BoundingBox bb, double scale) {
			double sc = viewport.setScale(scale, false);
			// Margins and extras widen the centering area: surface 800, margin 20, extra 10,
			// bounds width 100 at scale 4 give dx = (830 - 400) / 2 = 215.
			double dx = (surfaceWidth + marginX + extraX - bb.getWidth() * sc) / 2.0;
			double dy = (surfaceHeight + marginY + extraY - bb.getHeight() * sc) / 2.0;
			// Margins are truncated to int when added to the viewport size.
			viewport.initialize(dx, dy, surfaceWidth + (int) marginX, surfaceHeight + (int) marginY, bb);
		}

		
		@Override
		public final boolean fillsView() {
			return false;
		}

		@Override
		public boolean showsRulers() {
			return ViewSettings.showRulers;
		}

		@Override
		public final boolean showsGrid() {
			return true;
		}
		
		@Override
		public final boolean isFixedScale() {
			return true;
		}

		/**
		 * @return left margin
		 */
		@Override
		public double getMarginX() {
			return marginX;
		}

		/**
		 * @return top margin
		 */
		@Override
		public double getMarginY() {
			return marginY;
		}
	}

	/**
	 * Mode for tinted floors: fill colors are lighter
	 */
	public static final class TintedMode extends LabeledGridMode {

		@Override
		public int adjustColor(int colorValue) {
			return super.adjustColor(colorValue);
		}
		
		@Override
		public int getFillColor(Model model) {
			int fillColor = model.getWallFillColor();
			// moves each channel three quarters of the way towards white
			fillColor = (int) ((fillColor & 0xff) * 0.25f + 191.25f)
				| ((int) ((fillColor >> 16 & 0xff) * 0.25f + 191.25f) << 16
				| (int) ((fillColor >> 8 & 0xff) * 0.25f + 191.25f) << 8);
			return fillColor;
		}

		@Override
		public int getFloorColor(Room room) {
			return super.getFloorColor(room);
		}


		@Override
		public boolean isTinted() {
			return true;
		}

		@Override
		public int getOutlineColor() {
			// Uses the fill value of the wall outline role, not its color.
			return PlanView.ColorRole.WALLOUTLINE.fill;
		}
		
		@Override
		public int getBackgroundColor() {
			return super.getBackgroundColor();
		}
	}

	public final static class FillMode extends DisplayMode {

		@Override
		public boolean fillsView() {
			return false;
		}

		
		@Override
		public boolean showsRulers() {
			return ViewSettings.showRulers;
		}
		
		@Override
		public boolean showsGrid() {
			return true;
		}
		
		@Override
		public boolean isFixedScale() {
			return true;
		}
	}
	
	/**
	 * Mode which fits the plan to the whole surface
	 */
	static final class FullScreenMode extends DisplayMode {

		@Override
		public boolean fillsView() {
			return true;
		}
		
		@Override
		public void layout(Viewport viewport, int surfaceWidth, int surfaceHeight, double surfaceX, double surfaceY,
				BoundingBox bb, double scale) {
			// inflateIfDegenerate runs in the condition, so it is applied before either branch
			// reads the height or width.
			final double scaleX = (double) surfaceWidth / surfaceHeight > bb.inflateIfDegenerate().getAspectRatio() ? surfaceHeight
					/ bb.getHeight() : surfaceWidth / bb.getWidth();
			// A result of zero or less, or NaN, falls back to 1.
			double sc = viewport.setScale(scaleX > 0 ? scaleX : 1, false);
			double dx = (surfaceWidth - bb.getWidth() * sc) / 2.0;
			double dy = (surfaceHeight - bb.getHeight() * sc) / 2.0;
			viewport.initialize(dx + surfaceX, dy + surfaceY, surfaceWidth, surfaceHeight, bb);
		}		

		@Override
		public boolean allowsZoom() {
			return false;
		}
		@Override
		public boolean allowsPan() {
			return false;
		}
	}

	public static final class NoGridMode extends DisplayMode {

		@Override
		public boolean fillsView() {
			return false;
		}

		@Override
		public boolean allowsPan() {
			return false;
		}

		@Override
		public double getMinMargin() {
			return 10;
		}

		@Override
		public boolean hasBorder() {
			return false;
		}
	}
	
	public static final class ZoomedMode extends DisplayMode {

		@Override
		public int getFillColor(Model model) {
			return 0;
		}

		@Override
		public void layout(Viewport viewport, int surfaceWidth, int surfaceHeight, double surfaceX, double surfaceY,
				BoundingBox bb, double scale) {
			// Ignores the requested scale and the bounds size; the plan starts at the surface
			// origin.
			viewport.setScale(1.0, false);
			viewport.initialize(0, 0, surfaceWidth, surfaceHeight, bb);
		}		

		@Override
		public boolean fillsView() {
			return false;
		}
		
		@Override
		public double getScaleFactor() {
			return 0.1;
		}
		
		@Override
		public boolean showsRulers() {
			return ViewSettings.showRulers;
		}
		
		@Override
		public boolean allowsZoom() {
			return false;
		}
		
		@Override
		public boolean isFixedScale() {
			return true;
		}

		@Override
		public boolean hasBorder() {
			return false;
		}
	}


	/**
	 * Mode with a fixed scale, a given minimal margin and no border
	 */
	public static final class FixedSizeMode extends DisplayMode {

		private final double minMargin;

		public FixedSizeMode(double minMargin) {
			this.minMargin = minMargin;
		}

		@Override
		public boolean fillsView() {
			return false;
		}

		@Override
		public boolean isFixedScale() {
			return true;
		}

		@Override
		public double getMinMargin() {
			return minMargin;
		}
		
		@Override
		public boolean hasBorder() {
			return false;
		}
	}
	
	/**
	 * Mode drawing outlines with reusable paints
	 */
	public static final class OutlineMode extends DisplayMode {

		private Canvas2.Paint outlinePaint;
		private Canvas2.Paint innerPaint;

		@Override
		public void drawOutline(final Canvas2 cp, final double sx, final double sy,
				final double ex, final double ey, final boolean selected) {
			// Paints are made once, from the first canvas passed in, and reused; the selected flag
			// is ignored.
			if (outlinePaint == null) {
				outlinePaint = cp.newPaint();
				outlinePaint.setColor(ViewSettings.shadowColor);
				outlinePaint.setLineWidth(3);
				innerPaint = cp.newPaint();
				innerPaint.setColor(0xffffff);
				innerPaint.setLineWidth(1);
			}
			cp.drawLine(sx, sy, ex, ey,  outlinePaint);
			cp.drawLine(sx, sy, ex, ey, innerPaint);
		}


		@Override
		public boolean fillsView() {
			return true;
		}
		
		@Override
		public boolean showsRulers() {
			return true;
		}

		@Override
		public double getMinMargin() {
			return 10;
		}
	}
}
