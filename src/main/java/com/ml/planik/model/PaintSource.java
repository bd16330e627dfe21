package com.ml.planik.model;

import com.ml.planik.platform.Canvas;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.dxf.Renderer;

/**
 * Item that can paint itself.
 */
public interface PaintSource {
	a.a.a.g getPaint();

	Renderer createPainter(Canvas canvas);

	/**
	 * Tells whether this item overlaps the given bounding box.
	 */
	boolean intersects(BoundingBox box);
}
