package com.ml.planik.model;

public interface NamedItem {
	/**
	 * Text describing this item.
	 */
	String getDescription();
}
