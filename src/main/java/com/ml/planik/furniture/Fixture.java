package com.ml.planik.furniture;

import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.dxf.Polyline;

public interface Fixture {
	public static enum Placement {
		CEILING,
		FLOOR,
		BOTH,
		;
		
	}

	/**
	 * Reports where the fixture is mounted: ceiling, floor or both.
	 */
	public Placement getAction();

	public Polyline getPolyline();

	public de.lighti.clipper.Path getPolygon();

	public CachedLayer getCachedLayer();

	public boolean hasVolume();

	/** @return true if the outline is drawn on the plan; as {@link #hasVolume()} */
	default boolean isVisibleInPlan() {
		return hasVolume();
	}
}
