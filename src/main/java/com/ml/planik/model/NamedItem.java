package com.ml.planik.model;

public interface NamedItem {
	/**
	 * The item's tag, which tag searches and counts go by.
	 */
	String getTag();
}
