package com.ml.planik;

import com.ml.planik.model.Position;

/**
 * The number, colour and segment helpers under the names the curve shapes call them; each hands
 * on to {@link GeometryUtils}.
 */
public final class Utils {
	private Utils() {
	}

	public static int parseColor(String text, int defaultValue) {
		return GeometryUtils.parseHexOr(text, defaultValue);
	}

	public static String formatColor(int color) {
		return GeometryUtils.toHex(color);
	}

	public static double parseDouble(String text) {
		return GeometryUtils.parseDoubleOrZero(text);
	}

	public static int parseInt(String text) {
		return GeometryUtils.parseIntOrZero(text);
	}

	public static String format(double value) {
		return GeometryUtils.formatDefault(value);
	}

	public static boolean isZero(double value) {
		return GeometryUtils.isNearZero(value);
	}

	public static double distance(double ax, double ay, double bx, double by) {
		return GeometryUtils.distance(ax, ay, bx, by);
	}

	/** @return the squared distance from P to segment AB */
	public static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
		return GeometryUtils.distanceToSegmentClamped(px, py, ax, ay, bx, by);
	}

	/** @return the squared distance from P to segment AB; the nearest point and its fraction (scale) go into out */
	public static double projectToSegment(double px, double py, double ax, double ay, double bx, double by, Position out) {
		return GeometryUtils.closestPointDistance(px, py, ax, ay, bx, by, out);
	}
}
