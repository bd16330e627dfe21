package com.ml.planik;

/**
 * Constants for drawing round corners with curves.
 */
public final class CurveConstants {
	/**
	 * Distance of a cubic Bézier control point from its end, as a fraction of the radius, for a
	 * quarter circle: 4/3 (√2 - 1).
	 */
	public static final double CONTROL_FACTOR = 4.0 / 3.0 * (Math.sqrt(2) - 1);

	private CurveConstants() {
	}
}
