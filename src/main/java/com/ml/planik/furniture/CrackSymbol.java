/*
 * Crack symbol whose title, size limits and handle layout all follow the selected CrackKind.
 * setKind and saveExtras change the kind and then call updateConnectors. saveAttributes stores the
 * kind's integer code under "conf", and saveExtras reads it back from that key. rebuild splits the
 * long side into equal segments and adds two handles per segment.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;

import com.ml.planik.GeometryUtils;

import java.util.Map;

public class CrackSymbol extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor();

	/**
	 * Each constant holds its persisted code, a label string resource, whether it is horizontal, a
	 * fixed length and the flag that canRotate returns.
	 */
	public enum CrackKind {
		HELITECH_HORIZONTAL(0, R.string.command_stuff_helitech_hcrack, true, 5.08, false),
		HELITECH_VERTICAL(1, R.string.command_stuff_helitech_vcrack, false, 7.62, false);

		CrackKind(int code, int labelResId, boolean horizontal, double length, boolean fixed) {
			this.code = code;
			this.labelResId = labelResId;
			this.horizontal = horizontal;
			this.length = length;
			this.fixed = fixed;
		}

		/**
		 * Linear search by code; any code that no constant has falls back to HELITECH_HORIZONTAL
		 * rather than failing.
		 */
		static CrackKind fromCode(int i) {
			for (CrackKind kind : values()) {
				if (kind.code == i) {
					return kind;
				}
			}
			return HELITECH_HORIZONTAL;
		}

		final int code;
		final int labelResId;
		final boolean horizontal;
		final double length;
		final boolean fixed;
	}

	private CrackKind crackKind = CrackKind.HELITECH_HORIZONTAL;

	CrackSymbol(int id) {
		super(id);
	}

	@Override
	public int getTitleRes() {
		return crackKind.labelResId;
	}

	@Override
	protected double getMinWidth() {
		// A vertical kind with a non-negative length pins the width to that length, so
		// HELITECH_VERTICAL's width is exactly 7.62. Horizontal kinds leave the width free between
		// 0.1 and 10000.
		return crackKind.horizontal || crackKind.length < 0 ? 0.1 : crackKind.length;
	}

	@Override
	protected double getMaxWidth() {
		return crackKind.horizontal || crackKind.length < 0 ? 10000 : crackKind.length;
	}

	@Override
	protected double getMinHeight() {
		// Mirror of the width rule: HELITECH_HORIZONTAL pins the height to 5.08, and other kinds
		// allow 0.1 to 10000.
		return crackKind.horizontal && !(crackKind.length < 0) ? crackKind.length : 0.1;
	}

	@Override
	protected double getMaxHeight() {
		return crackKind.horizontal && !(crackKind.length < 0) ? crackKind.length : 10000;
	}

	@Override
	public double computeTop() {
		return 250;
	}

	@Override
	public double computeBottom() {
		return 250 - 1;
	}

	@Override
	public double computeHeight() {
		return 0 + 1;
	}

	@Override
	public boolean canRotate() {
		// Both constants set fixed to false, so this returns false for every current kind.
		return crackKind.fixed;
	}

	@Override
	protected void rebuild() {
		// Long side over short side, times 0.7, rounded up. For example, a horizontal crack 50
		// wide and 5.08 high gives 9.84 × 0.7 ≈ 6.89, so 7 segments with space ≈ 7.14. Any
		// positive width and height give at least one segment.
		final int segments = (int) Math.ceil((crackKind.horizontal ? width / height : height / width) * 0.7);
		final double spread = crackKind.horizontal ? width : height;
		final double space = spread / segments;

		addPart(offsetAnchor(anchor0, 0, 0, 0, 0, 0, 0));
		for (int i = 0; i < segments; ++i) {
			final double v = space * i;
			if (crackKind.horizontal) {
				// Per segment: one handle at its midpoint with last argument 1, then one at its
				// end with last argument 0, alternating along the width.
				addHandle(offsetAnchor(anchor0, v + space / 2, 0, 0, 0, 0, 1));
				addHandle(offsetAnchor(anchor0, v + space, 0, 0, 0, 0, 0));
			} else {
				// The vertical case puts the positions in the fourth argument and the alternating
				// 1/0 in the third.
				addHandle(offsetAnchor(anchor0, 0, 0, 1, v + space / 2, 0, 0));
				addHandle(offsetAnchor(anchor0, 0, 0, 0, v + space, 0, 0));
			}
		}
	}

	@Override
	public void saveAttributes(Map<String, String> map) {
		super.saveAttributes(map);
		map.put("conf", GeometryUtils.intToString(crackKind.code));
	}

	public void setKind(CrackKind kind) {
		// Re-selecting the current kind skips updateConnectors.
		if (kind == crackKind) {
			return;
		}
		crackKind = kind;
		updateConnectors();
	}

	@Override
	protected void saveExtras(Map<String, String> map) {
		// Unlike setKind, there is no same-kind check, so updateConnectors always runs here.
		crackKind = CrackKind.fromCode(GeometryUtils.parseIntOrZero(map.get("conf")));
		updateConnectors();
	}
}
