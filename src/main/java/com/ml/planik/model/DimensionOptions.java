package com.ml.planik.model;

/**
 * Locks of an element: whether it may be moved, resized and rotated.
 */
public interface DimensionOptions extends Tool {
	void setMoveLocked(boolean v);
	void setSizeLocked(boolean v);
	void setRotationLocked(boolean v);
	boolean isMoveLocked();
	boolean isSizeLocked();
	boolean isRotationLocked();

}
