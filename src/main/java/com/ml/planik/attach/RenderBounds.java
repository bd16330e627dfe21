package com.ml.planik.attach;

import com.ml.planik.a.shape.Shape;

/**
 * A connector that tells the constraint shape its position search keeps to.
 */
public interface RenderBounds {
	Shape getShape();
}
