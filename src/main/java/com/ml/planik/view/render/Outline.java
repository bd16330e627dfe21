/*
 * Collects a level outline as clipper path points together with a running bounding box and an
 * elevation range, so that overlaps can test cheaply whether another box at a given elevation
 * touches this level.
 */
package com.ml.planik.view.render;

import de.lighti.clipper.Path;
import com.ml.planik.PolygonUtil;
import com.ml.planik.view.BoundingBox;

/** Level outline. */
public class Outline {
	/**
	 * Outlining points.
	 */
	private final Path points = new Path(4);
	private double min;
	private double max;
	private final BoundingBox bounds = new BoundingBox();
	Path getPoints() {
		return points;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void addPoint(double x, double y) {
		points.add(PolygonUtil.toPoint(x, y));
		bounds.includePoint(x, y);
	}

	public void setMin(double min) {
		this.min = min;
	}
	
	boolean overlaps(double floorElevation, BoundingBox boundsToIntersect) {
		// Both elevation bounds are inclusive.
		return floorElevation >= min && floorElevation <= max && bounds.intersectsBox(boundsToIntersect);
	}
}
