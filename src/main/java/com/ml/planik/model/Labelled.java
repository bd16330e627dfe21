/*
 * Declares an item whose text label can be set and read.
 */
package com.ml.planik.model;

public interface Labelled {
		void setLabel(String name);

		String getLabel();
}
