/*
 * Adapts the label template tags into dialog input options. Each entry pairs a string resource id
 * with the text its tag inserts and that text's length, both copied from the tag when the entry is
 * built. The three getters only return these stored values.
 */
package com.ml.planik.label;

import com.baas.tg302.R;
import com.ml.planik.platform.DialogService;

public class LabelItem implements DialogService.InputOption {

	/**
	 * Lists each of the 16 tags once, in the order the options are offered rather than the enum's
	 * declaration order.
	 */
	public final static DialogService.InputOption[] ITEMS = new DialogService.InputOption[] {
			new LabelItem(R.string.rename_label_area, TextTemplate.Tag.AREA),
			new LabelItem(R.string.rename_label_perimeter, TextTemplate.Tag.PERIMETER),
			new LabelItem(R.string.rename_label_wall_area, TextTemplate.Tag.WALL_AREA),
			new LabelItem(R.string.rename_label_wall_total_area, TextTemplate.Tag.WALL_TOTAL_AREA),
			new LabelItem(R.string.rename_label_door_area, TextTemplate.Tag.DOOR_AREA),
			new LabelItem(R.string.rename_label_window_area, TextTemplate.Tag.WINDOW_AREA),
			new LabelItem(R.string.rename_label_width, TextTemplate.Tag.WIDTH),
			new LabelItem(R.string.rename_label_height, TextTemplate.Tag.HEIGHT),
			new LabelItem(R.string.rename_label_level_area, TextTemplate.Tag.AREA_LEVEL),
			new LabelItem(R.string.rename_label_gross_level_area, TextTemplate.Tag.GROSS_AREA_LEVEL),
			new LabelItem(R.string.rename_label_level_perimeter, TextTemplate.Tag.PERIMETER_LEVEL),
			new LabelItem(R.string.rename_label_level_wall_area, TextTemplate.Tag.WALL_AREA_LEVEL),
			new LabelItem(R.string.rename_label_count, TextTemplate.Tag.COUNT),
			new LabelItem(R.string.rename_label_title, TextTemplate.Tag.TITLE),
			new LabelItem(R.string.rename_label_level, TextTemplate.Tag.LEVEL),
			new LabelItem(R.string.rename_label_date, TextTemplate.Tag.DATE),
	};

	private final int labelId;
	private final String label;
	private final int length;

	/**
	 * For COUNT, the copied label is "<count:>" and the length is 7, not the pattern "<count:*>"
	 * and its length.
	 */
	private LabelItem(final int label, final TextTemplate.Tag tag) {
		labelId = label;
		this.label = tag.label;
		length = tag.length;
	}

	@Override
	public int getId() {
		return labelId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getLength() {
		return length;
	}
}
