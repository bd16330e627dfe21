package com.ml.planik.model;

/**
 * Can be turned on or off.
 */
public interface Toggleable {

	boolean isOn();

	/**
	 * Flips the state reported by isOn.
	 */
	void toggle();
}
