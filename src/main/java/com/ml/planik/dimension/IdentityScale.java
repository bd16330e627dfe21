/*
 * Formatter that passes offsets through unchanged and prints values in the unit's whole-number
 * format; label offset and spacing are never set here, so both read 0.
 */
package com.ml.planik.dimension;

import com.ml.planik.model.Model;

public final class IdentityScale implements Dimension.Formatter {
	public static IdentityScale INSTANCE = new IdentityScale();
	private double labelOffset;
	private double labelSpacing;
	@Override
	public double getLabelOffset() {
		return labelOffset;
	}
	@Override
	public String formatText(Model.Unit units, double value) {
		return units.formatWhole(value);
	}
	@Override
	public double convert(double offset) {
		return offset;
	}
	@Override
	public double getLabelSpacing() {
		return labelSpacing;
	}
}
