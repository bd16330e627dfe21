package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * A round table with a top surface and four legs.
 */
public class RoundTable extends Table {

	public RoundTable(int id) {
		super(id);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack localTransform, double height) {
		((RenderContext.DrawState) renderer.edgeRenderer).fillColor(getType() > 0 ? get(0) : 0xffffff);
		renderer.edgeRenderer.setSegments(20);
		renderer.edgeRenderer.setHalfWidth(getMarginX() / 2);
		renderer.edgeRenderer.setHalfHeight(getMarginY() / 2);
		renderer.edgeRenderer.setDepth(2);
		renderer.edgeRenderer.drawTo(localTransform.duplicate().translate(0, height / 2 - 1, 0));

		// render legs
		((RenderContext.DrawState) renderer.baseStack).setFlag(false, 4);
		renderer.baseStack.setSizeX(5);
		renderer.baseStack.setSizeZ(5);
		renderer.baseStack.setSizeY(height - 2f);

		double inset = 5;
		// Legs sit on the 45° diagonals, pulled in by inset·√2 ≈ 7.07. Width 100 gives ca = 0.707
		// × (50 − 7.07) ≈ 30.4.
		double ca = Math.cos(Math.PI / 4) * (getMarginX() / 2 - Math.sqrt(inset * inset * 2));
		double cs = Math.sin(Math.PI / 4) * (getMarginY() / 2 - Math.sqrt(inset * inset * 2));
		renderer.baseStack.render(localTransform.duplicate().translate(ca, -1, cs));
		renderer.baseStack.render(localTransform.duplicate().translate(-ca, -1, cs));
		renderer.baseStack.render(localTransform.duplicate().translate(-ca, -1, -cs));
		renderer.baseStack.render(localTransform.duplicate().translate(ca, -1, -cs));
	}

	@Override
	protected void rebuild() {
		// The four anchors are the side midpoints. Each edge goes from one midpoint to the next,
		// passing a corner as the first argument.
		Component.Anchor originA = setSidePoints(pointA, 0, 0, 0.5, 0, 0, 1);
		Component.Anchor originB = setSidePoints(pointB, 0, 0, 0.5, 0, 0, 0);
		Component.Anchor originC = setSidePoints(pointC, 0, 0, 1, 0, 0, 0.5);
		Component.Anchor originD = setSidePoints(pointD, 0, 0, 0, 0, 0, 0.5);
		setEmptySymbol(originA, true);
		addSymbolArc(originA, corner11, originC);
		addSymbolArc(originC, corner10, originB);
		addSymbolArc(originB, corner00, originD);
		addSymbolArc(originD, corner01, originA);
		setUnfilledSymbol(originA);
		addSymbolArc(originA, corner11, originC);
		addSymbolArc(originC, corner10, originB);
		addSymbolArc(originB, corner00, originD);
		addSymbolArc(originD, corner01, originA);
	}
}
