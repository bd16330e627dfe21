package com.ml.planik.view;

/**
 * Color palettes, identified by a numeric code.
 * 
 */
public enum ColorPalette {
	NONE(0, true, null),
	/**
	 * A continuous palette of colors.
	 */
	FULL_PALETTE(1, true, null),
	/**
	 * A list of colors that fits a label.
	 */
	LABEL(2, false,
			new int[] { -1, -2,
					0, 16777215, 25525,
					14876672,
					958720, 16747520,
					9063936,
					8913100, 15924992,
					8750092 }),
	/**
	 * A fixed list of colors.
	 */
	BC2E(3, false, new int[] { -16747264, -16732160, -16715776, -9109504,
			-5242880, -1048576, -16777099, -16777040, -16776976 }),

	/**
	 * A list of colors for marking heatmap items.
	 */
	HEATMAP_MARKER(4, false, new int[] { 16711680, 16747520, 16772608,
			5046016, 65509, 40447, 11007, 8061183, 16711871 }),

	/**
	 * A list of colors for heatmap items.
	 */
	HEATMAP(5, false, new int[] { -1, 16711680, 16747520, 16772608,
			5046016, 65509, 40447, 11007, 8061183, 16711871 }),

	/**
	 * A list of colors for marking polygons.
	 */
	POLYGON_MARKING(
			6,
			false,
			new int[] { 16645943, 2424364, 2620925, 16323321,
					1114360, 16391972, 1342847, 8355709,
					0 }),
	/**
	 * A fixed list of three colors.
	 */
	HELITECH(7, false, new int[] { 16711680, 0, 39168 }),

	/**
	 * Codes must be unique, since fromCode returns the first match.
	 */
	;
	/**
	 * The numerical identification code of the palette.
	 */
	private final int code;
	/**
	 * Null for the continuous palettes; only the fixed lists carry colors.
	 */
	public final int[] colors;
	public final boolean continuous;

	private ColorPalette(int code, boolean continuous, int[] colors) {
		this.code = code;
		this.continuous = continuous;
		this.colors = colors;
	}

	/**
	 * Linear search over all palettes; an unknown code gives null.
	 */
	public static ColorPalette fromCode(int value) {
		for (ColorPalette pcs : values()) {
			if (pcs.code == value)
				return pcs;
		}
		return null;
	}
}
