package com.ml.planik.model;

import com.ml.planik.ObservedList;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.ItemGroup;

/**
 * A shape made of point Shapes, exposing its offset, rotation and style.
 */
public interface Figure {

	public double getOffsetX();

	public double getOffsetY();

	public double getRotation();
	
	public void refresh();
	
	public void addPoint(Shape shape);
	public void removePoint(Shape shape);
	public ItemGroup.Style getStyle();
	public ObservedList<Shape> getPoints();
	public void clearPoints();
}
