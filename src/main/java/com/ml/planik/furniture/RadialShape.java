package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * An ellipse inscribed in the shape's rectangle, filled with its colour and outlined; in 3D an
 * upright cylinder of its height.
 */
public class RadialShape extends Rectangle {

	public RadialShape(int id) {
		super(id);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		((RenderContext.DrawState) renderer.edgeRenderer).fillColor(getType() > 0 ? get(0) : 0xffffff);
		renderer.edgeRenderer.setSegments(24);
		renderer.edgeRenderer.setHalfWidth(getMarginX() / 2);
		renderer.edgeRenderer.setHalfHeight(getMarginY() / 2);
		renderer.edgeRenderer.setDepth(height);
		renderer.edgeRenderer.drawTo(matrix.duplicate());
	}

	@Override
	protected void rebuild() {
		// The four anchors are the side midpoints; each quarter arc bends through a corner.
		Anchor top = setSidePoints(pointA, 0, 0, 0.5, 0, 0, 1);
		Anchor bottom = setSidePoints(pointB, 0, 0, 0.5, 0, 0, 0);
		Anchor right = setSidePoints(pointC, 0, 0, 1, 0, 0, 0.5);
		Anchor left = setSidePoints(pointD, 0, 0, 0, 0, 0, 0.5);
		setEmptySymbol(top, true);
		arcs(top, bottom, right, left);
		commitSymbol();
		setEmptySymbol(top, false);
		arcs(top, bottom, right, left);
		commitSymbol();
	}

	private void arcs(Anchor top, Anchor bottom, Anchor right, Anchor left) {
		addSymbolArc(top, corner11, right);
		addSymbolArc(right, corner10, bottom);
		addSymbolArc(bottom, corner00, left);
		addSymbolArc(left, corner01, top);
	}
}
