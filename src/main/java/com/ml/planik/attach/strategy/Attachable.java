/*
 * Contract for objects that report an integer side and attach to a Shape.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.furniture.Shape;

public interface Attachable {
	int getSide();

	void attachTo(Shape item);
}
