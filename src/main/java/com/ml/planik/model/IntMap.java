/*
 * Declares a map from int keys to int values.
 */
package com.ml.planik.model;

public interface IntMap {
	
	

	void put(int key, int directionIndex);

	int get(int closestListenerPos);

}
