package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;

/**
 * A table.
 */
public final class TableFigure extends Shape {
	public TableFigure(int shapeId) {
		super(shapeId);
	}

	@Override
	protected double getMinWidth() {
		return 30;
	}

	@Override
	protected double getMaxWidth() {
		return 60 * 2.5;
	}

	@Override
	public double getMinHeight2() {
		return 60 * 1.2;
	}

	@Override
	public double getMinDepth() {
		return 86;
	}

	@Override
	public double getMaxDepth() {
		return 10;
	}

	private void drawCabinetTop(WallMesh.WallPath wallPath, double width,
			double depth, double top) {
		wallPath.addPoint(0, top - depth, null);
		wallPath.addPoint(width, top - depth, null);
		wallPath.addPoint(width, top, null);
		
		wallPath.addCurve(width, top + depth * 0.6, width / 2, top + depth, 0, top + depth, 0.25, null);
		wallPath.addCurve(-width / 2, top + depth, -width, top + depth * 0.6, -width, top, 0.25, null);
		
		wallPath.addPoint(-width, top - depth, null);
		
		wallPath.closeLoop();
	}
	
	@Override
	public void applyLayout(RenderContext r, MatrixStack s, double height) {
		s.setFootprint(r.wallMesh);

		r.wallMesh.addPath(-height / 2, 0, 0).addPoint(0, 0, null);
		
		drawCabinetTop(r.wallMesh.addPath(-height / 2, 0, 0), marginX / 2 - 5, marginY / 2 - 2.5, -2.5);

		drawCabinetTop(r.wallMesh.addPath(-3, 0, 0), marginX / 2, marginY / 2, 0);
		
		drawCabinetTop(r.wallMesh.addPath(height / 2, 0, 0), marginX / 2, marginY / 2, 0);
		drawCabinetTop(r.wallMesh.addPath(height / 2, 0, 0), marginX / 2 - 5, marginY / 2 - 5, 3);
		drawCabinetTop(r.wallMesh.addPath(-height / 2 + 5, 0, 0), marginX / 2 - 5, marginY / 2 - 5, 3);

		drawCabinetTop(r.wallMesh.addPath(-height / 2 + 4, 0, 0), marginX / 2 - 6, marginY / 2 - 6, 4);
		r.wallMesh.addPath(-height / 2 + 4, 0, 0).addPoint(0, 0, null);

		r.wallMesh.build(s.duplicate());
	}
	
	@Override
	protected double getMinHeight() {
		return 25;
	}

	@Override
	protected double getMaxHeight() {
		return 65;
	}

	@Override
	protected void rebuild() {
		setEmptySymbol(setSidePoints(pointA, 0, 0, 0.5, 0, 0, 1), true);

		setIndexedSymbol(setSidePoints(pointA, 0, 0, 0.75, 0, 0, 1), setSidePoints(pointB, 0, 0, 1, 0, 0, 0.8), setSidePoints(pointC, 0, 0, 1, 0, 0, 0.5));
		lineSymbolTo(corner10);
		lineSymbolTo(corner00);
		lineSymbolTo(setSidePoints(pointA, 0, 0, 0, 0, 0, 0.5));
		setIndexedSymbol(setSidePoints(pointA, 0, 0, 0, 0, 0, 0.8), setSidePoints(pointB, 0, 0, 0.25, 0, 0, 1), setSidePoints(pointC, 0, 0, 0.5, 0, 0, 1));
		commitSymbol();

		setEmptySymbol(setSidePoints(pointA, 0, 0, 0.5, 0, 0, 1), false);
		setIndexedSymbol(setSidePoints(pointA, 0, 0, 0.75, 0, 0, 1), setSidePoints(pointB, 0, 0, 1, 0, 0, 0.8), setSidePoints(pointC, 0, 0, 1, 0, 0, 0.5));
		lineSymbolTo(corner10);
		lineSymbolTo(corner00);
		lineSymbolTo(setSidePoints(pointA, 0, 0, 0, 0, 0, 0.5));
		setIndexedSymbol(setSidePoints(pointA, 0, 0, 0, 0, 0, 0.8), setSidePoints(pointB, 0, 0, 0.25, 0, 0, 1), setSidePoints(pointC, 0, 0, 0.5, 0, 0, 1));
		commitSymbol();

		drawQuad(setSidePoints(pointA, -1.5, 0, 0.5, 5, 0, 0.4), setSidePoints(pointB, 1.5, 0, 0.5, 5, 0, 0.4), setSidePoints(pointC, 1.5, 0, 0.5, 6, 0, 0), setSidePoints(pointD, -1.5, 0, 0.5, 6, 0, 0), 0, false);
		commitSymbol();

		setIndexedSymbol(setSidePoints(pointA, -10, 0, 0.5, 1, 0, 0.2), 2.5, false);
		setIndexedSymbol(setSidePoints(pointA, 10, 0, 0.5, 1, 0, 0.2), 2.5, false);

		setEmptySymbol(setSidePoints(pointA, 0, 0, 0.5, -3.5, 0, 1), false);
		setIndexedSymbol(setSidePoints(pointA, 0, 0, 0.7, -3.5, 0, 1), setSidePoints(pointB, -5, 0, 1, 0, 0, 0.75), setSidePoints(pointC, -5, 0, 1, 0, 0, 0.6));
		setIndexedSymbol(setSidePoints(pointA, -5, 0, 1, 0, 0, 0.4), setSidePoints(pointB, 0, 0, 0.7, 0, 0, 0.35), setSidePoints(pointC, 1.5, 0, 0.5, 0, 0, 0.35));

		setEmptySymbol(setSidePoints(pointA, 0, 0, 0.5, -3.5, 0, 1), false);
		setIndexedSymbol(setSidePoints(pointA, 0, 0, 0.3, -3.5, 0, 1), setSidePoints(pointB, 5, 0, 0, 0, 0, 0.75), setSidePoints(pointC, 5, 0, 0, 0, 0, 0.6));
		setIndexedSymbol(setSidePoints(pointA, 5, 0, 0, 0, 0, 0.4), setSidePoints(pointB, 0, 0, 0.3, 0, 0, 0.35), setSidePoints(pointC, -1.5, 0, 0.5, 0, 0, 0.35));
	}
}
