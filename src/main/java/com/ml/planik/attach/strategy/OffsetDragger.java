/*
 * Drags a shape by adding the point given to begin onto each later pointer position, with no
 * snapping. resolvePosition moves the shape itself and returns null, and applyLayout does nothing.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.BoundingBox;

/**
 * No side-snapping.
 */
public class OffsetDragger implements AnchorStrategy {
	private Shape shape;
	private double offsetX;
	private double offsetY;

	public OffsetDragger(Shape shape) {
		this.shape = shape;
	}

	@Override
	public Position resolvePosition(double x, double y, Level level, Model model,
			BoundingBox bb) {
		// With begin(…, 3, 4) and a pointer at (10, 10), the shape is dragged to (13, 14).
		shape.dragTo(x + offsetX, y + offsetY);
		return null;
	}

	@Override
	public void begin(Model model, Level level, double x, double y) {
		// Remembered here and reused by every later resolvePosition call.
		offsetX = x;
		offsetY = y;
	}

	@Override
	public void applyLayout(Level level) {
	}
}
