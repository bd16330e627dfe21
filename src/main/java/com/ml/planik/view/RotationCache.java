package com.ml.planik.view;

import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Platform;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache for generated images
 */
public final class RotationCache {

	private static final Map<String, Object> objectCache = new HashMap<String, Object>();
	/**
	 * Shared by both builders; keys never collide across them because sweep keys start with "0" or
	 * "1" and rotation keys start with "rotate".
	 */
	private static final Map<String, Canvas2.Bitmap2> imageCache = new HashMap<String, Canvas2.Bitmap2>();

	/**
	 * Image size
	 */
	public static int scale = 32;

	/**
	 * Builds a rotated image
	 * 
	 * @param angleOffset
	 *            rotation angle
	 * @param highlighted
	 *            {@code true} for highlighted
	 * @param angleValues
	 *            optional list of additional rotation angles
	 * @return the image
	 */
	public static Canvas2.Bitmap2 buildSweepImage(final double angleOffset, final boolean highlighted,
			final double... angleValues) {
		// The key starts with the highlight flag, then one entry per angle, then the scale.
		final StringBuilder imageId = new StringBuilder(highlighted ? "1" : "0");
		// angles are converted to integer numbers to be used in cache keys
		for (double angle : angleValues) {
			// Angles are truncated to thousandths, so angles that truncate to the same value share
			// one cached image.
			imageId.append("-").append(formatAngleKey(angleOffset + angle));
		}
		// Scale is part of the key, so changing scale builds new images instead of reusing old
		// sizes.
		imageId.append(scale);

		Canvas2.Bitmap2 image = imageCache.get(imageId.toString());
		if (image != null) {
			return image;
		}

		// Once more than 200 images are held, the whole cache is dropped rather than one entry, so
		// the size stays at most 201.
		if (imageCache.size() > 200) {
			imageCache.clear();
		}

		image = Platform.canvas.createBitmap(scale, scale);
		Canvas2 canvas = image.getCanvas();
		setupCanvas(canvas);
		// Arrow outline on a 32 unit grid, scaled below by scale/32; with scale 64 the tip (0, 14)
		// lands at (0, 28).
		float[][] points = new float[][] { new float[] { -2, 3 }, new float[] { 2, 3 }, new float[] { 2, 5 },
				new float[] { 4, 5 }, new float[] { 0, 14 }, new float[] { -4, 5 }, new float[] { -2, 5 } };

		final Canvas2.Path2 path = Platform.canvas.newPath();
		for (int i = 0; i < points.length; i++) {
			float x = points[i][0] * scale / 32.0f;
			float y = points[i][1] * scale / 32.0f;
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();

		// Every angle draws one more arrow onto the same bitmap; with no angles only the
		// background is drawn.
		for (double angle : angleValues) {
			drawSweepFrame(image, path, angleOffset + angle, highlighted);
		}

		imageCache.put(imageId.toString(), image);
		return image;
	}

	/**
	 * Builds the rotation image
	 * 
	 * @param highlighted
	 *            {@code true} for highlighted
	 * @return the image
	 */
	public static Canvas2.Bitmap2 buildRotatedImage(final boolean highlighted) {
		final String cacheItem = "rotate" + scale + highlighted;
		Canvas2.Bitmap2 image = imageCache.get(cacheItem);
		if (image != null) {
			return image;
		}

		if (imageCache.size() > 200) {
			imageCache.clear();
		}

		float[][] points = new float[][] { new float[] { 3, 4 }, new float[] { 0, 5 }, new float[] { -1, 5 },
				new float[] { -4, 4 }, new float[] { -1, 1 }, new float[] { -13, -2 },
				new float[] { -8, 10 }, new float[] { -7, 7 }, new float[] { -4, 8 }, new float[] { -3, 9 },
				new float[] { 2, 9 }, new float[] { 3, 8 }, new float[] { 6, 7 }, new float[] { 7, 6 },
				new float[] { 8, 3 }, new float[] { 9, 2 }, new float[] { 9, -3 }, new float[] { 8, -4 },
				new float[] { 7, -7 }, new float[] { 6, -8 }, new float[] { 3, -9 }, new float[] { 2, -10 },
				new float[] { -3, -10 }, new float[] { -4, -9 }, new float[] { -7, -8 }, new float[] { -5, -4 },
				new float[] { -4, -5 }, new float[] { -1, -6 },

				new float[] { 0, -6 }, new float[] { 3, -5 }, new float[] { 4, -4 }, new float[] { 5, -1 },
				new float[] { 5, 0 }, new float[] { 4, 3 } };

		final Canvas2.Path2 path = Platform.canvas.newPath();
		for (int i = 0; i < points.length; i++) {
			if (i == 0) {
				// Both coordinates are negated, turning the outline half a turn about the center.
				path.moveTo(-points[i][0] * scale / 32.0f, -points[i][1] * scale / 32.0f);
			} else {
				path.lineTo(-points[i][0] * scale / 32.0f, -points[i][1] * scale / 32.0f);
			}
		}
		path.close();

		image = Platform.canvas.createBitmap(scale, scale);
		Canvas2 canvas = image.getCanvas();
		setupCanvas(canvas);

		drawSweepFrame(image, path, 0.0, highlighted);

		imageCache.put(cacheItem, image);
		return image;
	}

	/**
	 * Converts an angle to value suitable as a cache key
	 * 
	 * @param angle
	 *            angle
	 * @return angle * 1000
	 */
	private static String formatAngleKey(double angle) {
		// The cast truncates toward zero: PI/2 gives "1570" and 3*PI/2 gives "4712".
		return String.valueOf((int) (angle * 1000));
	}

	// draws a single sweep frame
	private static void drawSweepFrame(Canvas2.Bitmap2 image, Canvas2.Path2 path, double angle,
			boolean highlighted) {
		// Returns silently when there is no image or canvas.
		if (image == null) {
			return;
		}
		Canvas2 canvas = image.getCanvas();
		if (canvas == null) {
			return;
		}

		canvas.setAntiAlias(true);

		canvas.save();
		// Integer division: scale 32 and 33 both put the center at (15, 15).
		canvas.translate(scale / 2 - 1, scale / 2 - 1);
		canvas.rotate(angle);
		// Fill first, then the black outline over it.
		canvas.setColor(highlighted ? 0x00ff00 : 0xffffff);
		canvas.fillPath(path);
		canvas.setColor(0);
		canvas.drawPath(path);
		// Restoring keeps each frame's rotation from adding up to the next frame's.
		canvas.restore();
	}

	// prepare a new canvas with standard values
	private static void setupCanvas(Canvas2 canvas) {
		if (canvas == null) {
			return;
		}
		canvas.setAntiAlias(true);
		double scale2 = scale / 2.0;
		// Thin line only for the background shape; arrows use width 1.
		canvas.setStroke(0.2f, false);
		canvas.setColor(0x000000);
		canvas.drawEllipse(scale2, scale2, scale2, scale2, true);
		canvas.setStroke(1, false);
	}

	public static Canvas2.Bitmap2 getSweepImage(boolean highlighted) {
		// Four arrows a quarter turn apart; with scale 32 the key is "0-0-1570-3141-471232".
		return buildSweepImage(0, highlighted, 0, Math.PI / 2, Math.PI, 3.0 * Math.PI / 2.0);
	}

	/** Marker of a point that can be moved: the four-way sweep image. */
	public static Canvas2.Bitmap2 pointMarker(boolean highlighted) {
		return getSweepImage(highlighted);
	}

	/** Marker of a handle joined to its item by a line, which turns the item: the rotation image. */
	public static Canvas2.Bitmap2 lineMarker(boolean highlighted) {
		return buildRotatedImage(highlighted);
	}

	/** Arrows at the given angles, turned by angleOffset; same as {@link #buildSweepImage}. */
	public static Canvas2.Bitmap2 rotatedMarker(double angleOffset, boolean highlighted, double... angleValues) {
		return buildSweepImage(angleOffset, highlighted, angleValues);
	}

	/** Same as {@link #rotatedMarker(double, boolean, double...)}. */
	public static Canvas2.Bitmap2 forAngle(double angleOffset, boolean highlighted, double... angleValues) {
		return buildSweepImage(angleOffset, highlighted, angleValues);
	}
}
