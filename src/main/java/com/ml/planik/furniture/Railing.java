package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * A straight railing: on the plan an outlined strip with its hand rail along the middle; in 3D a
 * hand rail on top of evenly spaced balusters.
 */
public class Railing extends Rectangle {

	/** Largest gap between two balusters. */
	private static final double SPACING = 12;
	private static final double RAIL = 5;
	private static final double BALUSTER = 2;

	public Railing(int id) {
		super(id);
	}

	@Override
	protected double getMinWidth() {
		return 10;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		double width = getMarginX();
		// hand rail along the top
		renderer.baseStack.setSizeX(width);
		renderer.baseStack.setSizeZ(Math.min(RAIL, getMarginY()));
		renderer.baseStack.setSizeY(RAIL);
		renderer.baseStack.render(matrix.duplicate().translate(0, height / 2 - RAIL / 2, 0));

		// balusters from the floor to the rail; n gaps of at most SPACING
		int n = Math.max(1, (int) Math.ceil((width - BALUSTER) / SPACING));
		double step = (width - BALUSTER) / n;
		renderer.baseStack.setSizeX(BALUSTER);
		renderer.baseStack.setSizeZ(BALUSTER);
		renderer.baseStack.setSizeY(height - RAIL);
		for (int i = 0; i <= n; i++) {
			renderer.baseStack.render(matrix.duplicate().translate(-width / 2 + BALUSTER / 2 + i * step, -RAIL / 2, 0));
		}
	}

	@Override
	protected void rebuild() {
		drawQuad(corner01, corner11, corner10, corner00, 0, true);
		drawQuad(corner01, corner11, corner10, corner00, 0, false);
		addSymbolSegment(setSidePoints(pointA, 0, 0, 0, 0, 0, 0.5), setSidePoints(pointB, 0, 0, 1, 0, 0, 0.5));
		commitSymbol();
	}
}
