/*
 * Provides a fixed square marker that feeds heatmap layers with a size (default 200) and a value
 * kept as a 0–1 fraction (default 0.7), edited as length and percent properties. Its anchor is the
 * relative centre. When it is attached, or its properties change, each `HeatmapLayer` on the level
 * containing the anchor gets `requestHeatmap`. `createRenderer` records the anchor position; the
 * next `attachTo` also refreshes layers containing that recorded point, then clears the record.
 * Both size setters keep it square.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.strategy.AnchorStrategy;
import com.ml.planik.furniture.Component.Anchor;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueCodec;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.view.ColorPalette;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Marker used as anchor for {@link HeatmapLayer} feature.
 */
public class HeatmapMarker extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseAnchor = new Anchor(), pivotAnchor = new Anchor();
	private double size;
	/** value between 0 and 1 */
	private double value;
	/** previous anchor position */
	private double anchorX, anchorY;
	/**
	 * True only between a `createRenderer` call and the next `attachTo`.
	 */
	private boolean anchored = false;

	HeatmapMarker(int t) {
		super(t);
		size = 200;
		value = 0.7;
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
	public boolean isMovable() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	public Anchor getAnchor() {
		// Anchor at relative (0.5, 0.5), the centre of the marker, and the point that layers test
		// for containment.
		return anchorAt(baseAnchor, 0, 0, 0.5, 0, 0, .5);
	}

	@Override
	public AnchorStrategy createRenderer() {
		final Position anchorPosition = getAnchor().getPosition();
		this.anchorX = anchorPosition.x;
		this.anchorY = anchorPosition.y;
		this.anchored = true;
		return super.createRenderer();
	}
	
	public double getMarkerSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}
	
	public void setSizeAndValue(double size, double value) {
		this.size = size;
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public int getPriority(Model model) {
		return model.isHideHeatmapMarker() ? 0 : 1;
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		final Position anchorPosition = getAnchor().getPosition();
		for (Shape item : level.items.getAll()) {
			if (item instanceof HeatmapLayer) {
				// Parsed as (anchored && old point inside) || current point inside. A layer
				// containing either point is asked once per pass.
				if (anchored && item.area.contains(this.anchorX, this.anchorY) || item.area.contains(anchorPosition)) {
					((HeatmapLayer) item).requestHeatmap(level);
				}
			}
		}
		// Cleared so later `attachTo` calls ignore the stale recorded point.
		anchored = false;
	}

	@Override
	public void setComponents(ArrayList<Property> components) {
		components.add(new Property(ValueType.LENGTH, "size", this.size, R.string.command_stuff_heatmapMarker_size, new ValueCodec.DoubleRangeCodec(1.0, 9999.0)));
		// Value shown scaled by 100, so 0.7 appears as 70, and bounded to 0–100.
		components.add(new Property(ValueType.NUMBER, "value", this.value * 100.0, R.string.command_stuff_heatmapMarker_value, new ValueCodec.BoundedDoubleCodec(true, false, "#.#####", 0.0, 100.0)));
	}

	@Override
	public void collectComponents(List<Property> components, Level level, PlanController controller) {
		boolean changed = false;
		for (Property component : components) {
			if ("size".equals(component.name)) {
				double temp = ((Double)component.value);
				// `|=` lets a change in either field set the flag; both fields are assigned
				// whether changed or not.
				changed |= !GeometryUtils.isNearZero(temp - this.size);
				this.size = temp;
			} else if ("value".equals(component.name)) {
				// Percent back to a fraction: 45 gives 0.45.
				double temp = ((Double)component.value) / 100.0;
				changed |= !GeometryUtils.isNearZero(temp - this.value);
				this.value = temp;
			}
		}
		if (changed) {
			// Only layers containing the current anchor are refreshed here, not those around the
			// recorded earlier point.
			final Position anchorPosition = getAnchor().getPosition(); 
			for (Shape item : level.items.getAll()) {
				if (item instanceof HeatmapLayer) {
					if (item.area.contains(anchorPosition)) {
						((HeatmapLayer) item).requestHeatmap(level);
					}
				}
			}
		}
	}

	@Override
	public void saveAttributes(Map<String, String> atts) {
		super.saveAttributes(atts);

		atts.put("size", GeometryUtils.formatDefault(this.size));
		// Value is saved as the fraction, not the percent.
		atts.put("value", GeometryUtils.formatDefault(this.value));
	}

	@Override
	protected void linkTo(Shape adjacentItem) {
		if (adjacentItem instanceof HeatmapMarker) {
			HeatmapMarker adj = (HeatmapMarker)adjacentItem;
			this.size = adj.size;
			this.value = adj.value;
		}
	}

	@Override
	protected void saveExtras(Map<String, String> atts) {
		// Both fields are read back from the attribute map with `parseDoubleOrZero`.
		this.size = GeometryUtils.parseDoubleOrZero(atts.get("size"));
		this.value = GeometryUtils.parseDoubleOrZero(atts.get("value"));
	}

	@Override
	public ColorPalette getHandle(int index) {
		return ColorPalette.HEATMAP_MARKER;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void setWidth(double value) {
		// Each setter passes the same value to both dimensions, so `setWidth(300)` yields a 300 by
		// 300 marker.
		super.setWidth(value);
		super.setHeight(value);
	}

	@Override
	protected void setHeight(double value) {
		super.setWidth(value);
		super.setHeight(value);
	}

	@Override
	protected void rebuild() {
		// Both lines run from the centre to relative (1, 0.5), the midpoint of the right edge;
		// they differ only in the boolean argument.
		addLine(getAnchor(), anchorAt(pivotAnchor, 0, 0, 1, 0, 0, .5), true, 0, null);
		addLine(getAnchor(), anchorAt(pivotAnchor, 0, 0, 1, 0, 0, .5), false, 0, null);
	}
}
