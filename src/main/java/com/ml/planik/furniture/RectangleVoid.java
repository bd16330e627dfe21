/*
 * Each call to getPolygon builds a fresh outline from the current corner points, while rebuild
 * turns the same four corners into three dashed plan symbols; the shape is flat, with no volume
 * and no cached layer.
 */
package com.ml.planik.furniture;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Position;
import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.dxf.Polyline;
import de.lighti.clipper.Path;

/**
 * A rectangular opening in the floor: a dashed outline with dashed diagonals on the plan, and a
 * hole of its outline in the 3D floor.
 */
public class RectangleVoid extends Shape implements Fixture {

	private final static float[] DASH_PATTERN = new float[] { 7f, 7f };

	public RectangleVoid(int id) {
		super(id);
	}

	@Override
	protected void rebuild() {
		// The outline runs from corner01 round all four corners and back to corner01, dashed 7 on
		// and 7 off at width 1.
		setUnfilledSymbol(corner01);
		addFill(true, 1, DxfWriter.LineStyle.DASHED, DASH_PATTERN);
		lineSymbolTo(corner11);
		lineSymbolTo(corner10);
		lineSymbolTo(corner00);
		lineSymbolTo(corner01);
		// The two diagonals, corner00 to corner11 and corner01 to corner10, are each started as a
		// separate symbol with the same dash.
		setUnfilledSymbol(corner00);
		addFill(true, 1, DxfWriter.LineStyle.DASHED, DASH_PATTERN);
		lineSymbolTo(corner11);
		setUnfilledSymbol(corner01);
		addFill(true, 1, DxfWriter.LineStyle.DASHED, DASH_PATTERN);
		lineSymbolTo(corner10);
	}

	@Override
	public double computeTop() {
		return 0;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 0;
	}

	@Override
	public Placement getAction() {
		return Placement.FLOOR;
	}

	@Override
	public Polyline getPolyline() {
		return null;
	}

	@Override
	public Path getPolygon() {
		final Path result = new Path();
		// Corners go in order 00, 10, 11, 01, each point tagged with this shape's id before the
		// path is linked.
		for (Anchor corner : new Anchor[] { corner00, corner10, corner11, corner01 }) {
			Position p = corner.computePoint();
			result.add(PolygonUtil.toPointWithFlags(p.x, p.y, getId(), 0));
		}
		LinkGraph.linkCyclic(result);
		return result;
	}

	@Override
	public CachedLayer getCachedLayer() {
		// Unlike the spiral stairs' cached ring, the hole comes only from getPolygon.
		return null;
	}

	@Override
	public boolean hasVolume() {
		return false;
	}
}
