/*
 * Abstract holder of a two-element point array for subclasses to return.
 */
package com.ml.planik.view;

public abstract class PointHolder {
	
	protected final double[] point = new double[2];

	public abstract double[] getPoint();

}
