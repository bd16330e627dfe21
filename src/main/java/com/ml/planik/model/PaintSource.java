/*
 * Declares an item that yields a clipper path for its paint, builds a renderer for a canvas, and
 * tests overlap with a bounding box.
 */
package com.ml.planik.model;

import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.dxf.Renderer;

/**
 * Item that can paint itself.
 */
public interface PaintSource {
	de.lighti.clipper.Path getPaint();

	Renderer createPainter(Canvas2 canvas);

	boolean intersects(BoundingBox box);
}
