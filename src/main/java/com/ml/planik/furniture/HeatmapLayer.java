/*
 * Shows a heatmap bitmap over a fixed area that cannot be moved, selected or rotated. The bitmap
 * is cached under a key built from the type number. `requestHeatmap` sizes a bitmap at one pixel
 * per 10 units and submits it with the level to `Project.template`; `attachTo` and `readExtras`
 * trigger it. `setRecalculating` toggles the flag and invalidates, so `rebuild` switches between
 * the bitmap and a placeholder text. Transparency is edited as a 10–90 percent property, kept as a
 * 0–1 fraction, saved to attributes and copied by `linkTo`.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Component.Anchor;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueCodec;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Project;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.view.ColorPalette;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Furniture to show a heatmap.
 */
public class HeatmapLayer extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseAnchor = new Anchor();
	/** callback receiving a {@link HeatmapLayer} */
	public interface HeatmapVisitor {
		void accept(HeatmapLayer layer);
	}

	/**
	 * Read by `rebuild` to choose what is drawn; `requestHeatmap` clears it and `setRecalculating`
	 * sets it.
	 */
	private boolean recalculating = false;

	/**
	 * Fraction from 0 to 1; the bitmap is drawn with alpha 1 - transparency, so the default 0.5
	 * gives 0.5.
	 */
	private double transparency = 0.5;

	/**
	 * Depends only on the type number, so two layers built with the same type share one cache
	 * entry.
	 */
	private final String cacheKey;

	HeatmapLayer(int t) {
		super(t);

		this.cacheKey = "HM:" + t;
	}

	@Override
	public double getMaxWidth() {
		return 100010;
	}

	@Override
	public double getMaxHeight() {
		return 100010;
	}

	@Override
	public double computeBottom() {
		return 100009;
	}

	@Override
	public double getBottom() {
		return 100009;
	}

	@Override
	public double getExtraX() {
		return 1.0;
	}

	@Override
	public double computeHeight() {
		return 1.0;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public double computeTop() {
		return 100010;
	}

	@Override
	public double getLimitY() {
		return 100010;
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public int[] getDefaultColors() {
		return new int[]{ 0x4cff00 };
	}

	@Override
	public double hitTest(final double x, final double y, double scaleDiameter[])
	{
		double result = super.hitTest(x, y, scaleDiameter);
		// A positive scale diameter from the base hit test is replaced by 9999; zero or negative
		// values are left unchanged.
		if (scaleDiameter[0] > 0) {
			scaleDiameter[0] = 9999;
		}
		return result;
	}

	@Override
	public boolean isMovable() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getPriority(Model model) {
		// Priority drops to 0 while the model hides heatmaps.
		return model.isHideHeatmap() ? 0 : 1;
	}

	void requestHeatmap(Level level) {
		recalculating = false;
		// Converts at one pixel per 10 units: a width of 1234 gives 123 pixels. Sizes under 10
		// truncate to 0 and are raised to 1, so the bitmap is at least 1x1.
		int width = (int)(this.width / 10.0);
		int height = (int)(this.height / 10.0);
		if (width == 0) {
			width = 1;
		}
		if (height == 0) {
			height = 1;
		}

		// When no template is set, nothing is submitted, but the recalculating flag has already
		// been cleared.
		if (Project.template != null) {
			Project.template.submit(this, level, Project.getBitmap(cacheKey, width, height));
		}
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		// delete heatmap stored in bitmap cache
		if (action == ToolAction.DELETE_FURNITURE) {
			Project.hashString(cacheKey);
			return;
		}

		// skip if not part of the level's furniture
		if (!level.furniture.items.contains(this)) {
			return;
		}

		requestHeatmap(level);
	}

	@Override
	public void readExtras(Level level, Map<Integer, Object> extras) {
		requestHeatmap(level);
	}

	@Override
	public void setComponents(ArrayList<Property> components) {
		// Shown as a percent: a stored 0.5 appears as 50.
		components.add(new Property(ValueType.PERCENT, "transparency", transparency * 100.0, R.string.command_stuff_heatmap_transparency, new ValueCodec.DoubleRangeCodec(10.0, 90.0)));
	}

	@Override
	public void collectComponents(List<Property> components, Level level, PlanController controller) {
		for (Property component : components) {
			if ("transparency".equals(component.name)) {
				// Converts percent back to a fraction: 35 gives 0.35. The value is always
				// assigned, but `invalidate` runs only when it differs beyond the near-zero
				// tolerance.
				double temp = ((Double)component.value) / 100.0;
				boolean changed = !GeometryUtils.isNearZero(temp - transparency);
				transparency = temp;
				if (changed) {
					invalidate();
				}
			}
		}
	}

	@Override
	public void saveAttributes(Map<String, String> atts) {
		super.saveAttributes(atts);
		// Saved as the fraction, not the percent.
		atts.put("transparency", GeometryUtils.formatDefault(transparency));
	}

	@Override
	protected void linkTo(Shape adjacentItem) {
		if (adjacentItem instanceof HeatmapLayer) {
			final HeatmapLayer adj = (HeatmapLayer)adjacentItem;
			// Only transparency is copied, and only from another heatmap layer.
			this.transparency = adj.transparency;
		}
	}

	public List<HeatmapMarker> findMarkers(Level level) {
		List<HeatmapMarker> markers = new ArrayList<HeatmapMarker>();
		// Scans `level.items` rather than the furniture list. It keeps markers whose anchor lies
		// inside this area and returns an empty list when none do.
		for (Shape item : level.items.getAll()) {
			if (item instanceof HeatmapMarker) {
				HeatmapMarker hm = (HeatmapMarker) item;
				final Anchor anchor = hm.getAnchor();
				if (this.area.contains(anchor.getPosition())) {
					markers.add(hm);
				}
			}
		}
		return markers;
	}

	@Override
	protected void saveExtras(Map<String, String> atts) {
		// Reads transparency back from the attribute map as a fraction, using `parseDoubleOrZero`.
		this.transparency = GeometryUtils.parseDoubleOrZero(atts.get("transparency"));
	}

	@Override
	public ColorPalette getHandle(int index) {
		return ColorPalette.HEATMAP;
	}

	public void setRecalculating(boolean recalculating) {
		this.recalculating = recalculating;
		invalidate();
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void rebuild() {
		if (recalculating) {
			// The bitmap is anchored at the relative centre with alpha 1 - transparency; a
			// transparency of 0.3 draws at 0.7.
			addBitmap(anchorAt(baseAnchor, 0, 0, 0.5, 0, 0, .5), cacheKey, 1.0f - (float)transparency, true);
		} else {
			addText("Recalculating...", 0, 15, 0.5, 0.5, -1, 0);
		}

		// The outline is drawn when the flag is false, or when colour slot 0 holds -1.
		if (!recalculating || getColor(0) == -1) {
			// outline polygon
			addCorner(corner00);
			attachCorner(corner10);
			attachCorner(corner11);
			attachCorner(corner01);
			addEdges();
		}
	}
}
