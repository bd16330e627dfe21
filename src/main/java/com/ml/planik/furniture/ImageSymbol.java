/*
 * Places an image over the plan as a symbol one unit thick, fixed between heights 99999 and
 * 100000, which rebuild draws at its pivot anchor with the opacity from getOpacity. As an Option
 * it maps the transparency option values to the stored transparency field through getValueIndex
 * and setValue. saveAttributes and saveExtras write and read the same four attributes, and linkTo
 * copies them from another image symbol. The resizable and rotatable flags decide canResize and
 * canRotate.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.Option;

import java.util.Map;

public final class ImageSymbol extends Shape implements Option {

	/** Scratch anchors of the symbol. */
	final Anchor pivot = new Anchor();
	private float transparency;
	private boolean fullyOpaque;
	private boolean resizable;
	private boolean rotatable;
	private String url;

	public ImageSymbol(int id) {
		super(id);
	}

	public float getOpacity() {
		// fullyOpaque overrides the stored value without clearing it, so turning it off again
		// restores the earlier opacity.
		return fullyOpaque ? 1f : transparency;
	}

	@Override
	public double getTop() {
		// Top and bottom are fixed 1 apart, both here and in the compute variants, which matches
		// computeHeight.
		return 100000;
	}

	@Override
	public double computeTop() {
		return 100000;
	}

	@Override
	public double getBottom() {
		return 99999;
	}

	@Override
	public double computeBottom() {
		return 99999;
	}

	@Override
	public double computeHeight() {
		return 1;
	}

	@Override
	public double getExtraX() {
		return 1;
	}

	public String getImageName() {
		return definition;
	}

	@Override
	public boolean hasImage() {
		return definition != null;
	}

	@Override
	public int getOptionTitleRes() {
		return R.string.property_custom_transparency;
	}

	@Override
	public String[] getOptionLabels() {
		return OptionKind.TRANSPARENCY.getLabels();
	}

	@Override
	public int getValueIndex() {
		// Converts the stored opacity to a percentage by truncation, so 0.7 gives 30 and 0.25
		// gives 75. nearestIndexInt then matches that percentage against the option values.
		return GeometryUtils.nearestIndexInt(OptionKind.TRANSPARENCY.values, (int) ((1 - transparency) * 100F));
	}

	@Override
	public boolean canRotate() {
		return rotatable;
	}

	@Override
	public boolean canResize() {
		return resizable;
	}

	public void setTransparency(float t) {
		this.transparency = t;
		// Calls invalidate after the change, as setFullyOpaque does; both values feed getOpacity,
		// which rebuild passes to addImage.
		invalidate();
	}

	public void setImageName(String s) {
		this.definition = s;
	}

	@Override
	public void saveAttributes(Map<String, String> attributes) {
		super.saveAttributes(attributes);
		attributes.put("transparency", GeometryUtils.formatDefault(transparency));
		// Flags are written as "1" or an empty string, and saveExtras treats anything but "1" as
		// false.
		attributes.put("resizable", resizable ? "1" : "");
		attributes.put("rotatable", rotatable ? "1" : "");
		attributes.put("url", url);
	}

	@Override
	public void setValue(int index, Preferences prefs) {
		// The reverse of getValueIndex: option value 30 stores opacity 0.7.
		setTransparency((100 - OptionKind.TRANSPARENCY.values[index]) / 100F);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	protected void linkTo(Shape ext) {
		// Copies only when ext is another ImageSymbol, so any other shape leaves this one
		// unchanged. fullyOpaque and the image name are not copied here.
		if (ext instanceof ImageSymbol) {
			ImageSymbol t = (ImageSymbol) ext;
			transparency = t.transparency;
			resizable = t.resizable;
			rotatable = t.rotatable;
			url = t.url;
		}
	}

	public void setFullyOpaque(boolean opaque) {
		this.fullyOpaque = opaque;
		invalidate();
	}

	@Override
	public boolean isMovable() {
		return !isBackground();
	}

	@Override
	public double getLimitX() {
		return 100000;
	}

	@Override
	public double getLimitY() {
		return 100000;
	}

	@Override
	protected void rebuild() {
		// Passes getOpacity rather than the raw field, so the fullyOpaque override reaches the
		// drawn image.
		addImage(createAnchor(pivot, 0, 0, 0.5, 0, 0, 0.5), definition, getOpacity(), false);
	}

	@Override
	protected void saveExtras(Map<String, String> attributes) {
		// Reads back the values saveAttributes writes. A missing transparency goes through
		// parseDoubleOrZero, and a flag is true only for exactly "1".
		transparency = (float) GeometryUtils.parseDoubleOrZero(attributes.get("transparency"));
		resizable = "1".equals(attributes.get("resizable"));
		rotatable = "1".equals(attributes.get("rotatable"));
		url = attributes.get("url");
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	/** A movable image is the level's background: its own Move and Scale commands move it, not taps or groups; see {@link #isMovable()}. */
	public void setMovable(boolean movable) {
		setBackground(movable);
	}
}
