package com.ml.planik.model;

/**
 * Toggles for which measurements dimensions show: length, angle and area.
 */
public interface DimensionOptions extends Tool {
	void setLengthShown(boolean v);
	void setAngleShown(boolean v);
	void setAreaShown(boolean v);
	boolean isLengthShown();
	boolean isAngleShown();
	boolean isAreaShown();

}
