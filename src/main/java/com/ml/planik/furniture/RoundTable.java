/*
 * Draws a table whose 3D top is an elliptical disc sized to the current width and depth, with four
 * legs placed on its diagonals; heights and minimum sizes come from Table. rebuild makes four
 * scratch anchors, pairs each with a corner in addEdge, and traces the same loop twice, once after
 * beginFace and once after addFace.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * A round table with a top surface and four legs.
 */
public class RoundTable extends Table {

	/** Scratch anchors of the symbol. */
	final Anchor pivot = new Anchor(), pivotB = new Anchor(), pivotC = new Anchor(), pivotD = new Anchor();

	public RoundTable(int id) {
		super(id);
	}

	/**
	 * The disc takes the colour of layer 0 when getType is above 0, and white otherwise. It has 20
	 * segments, is 2 units thick and is shifted up by half the height less 1, like Table's top.
	 */
	@Override
	public void applyLayout(RenderContext renderer, MatrixStack localTransform, double height) {
		((RenderContext.DrawState) renderer.edgeRenderer).fillColor(getType() > 0 ? get2(0) : 0xffffff);
		renderer.edgeRenderer.setSegments(20);
		renderer.edgeRenderer.setRadiusX(getCurrentWidth() / 2);
		renderer.edgeRenderer.setRadiusY(getCurrentDepth() / 2);
		renderer.edgeRenderer.setHeight(2);
		renderer.edgeRenderer.render(localTransform.duplicate().translate(0, height / 2 - 1, 0));

		// render legs
		((RenderContext.DrawState) renderer.baseStack).setFlag(false, 4);
		renderer.baseStack.setSizeX(5);
		renderer.baseStack.setSizeZ(5);
		renderer.baseStack.setSizeY(height - 2f);

		double inset = 5;
		// Each leg is pulled in by the diagonal of a 5 by 5 square, about 7.07, and placed at 45
		// degrees. Width 100 and depth 80 give ca of about 30.4 and cs of about 23.3.
		double ca = Math.cos(Math.PI / 4) * (getCurrentWidth() / 2 - Math.sqrt(inset * inset * 2));
		double cs = Math.sin(Math.PI / 4) * (getCurrentDepth() / 2 - Math.sqrt(inset * inset * 2));
		// Draws one leg per quadrant, using the four sign combinations of ca and cs.
		renderer.baseStack.render(localTransform.duplicate().translate(ca, -1, cs));
		renderer.baseStack.render(localTransform.duplicate().translate(-ca, -1, cs));
		renderer.baseStack.render(localTransform.duplicate().translate(-ca, -1, -cs));
		renderer.baseStack.render(localTransform.duplicate().translate(ca, -1, -cs));
	}

	@Override
	protected void rebuild() {
		Component.Anchor originA = createAnchor(pivot, 0, 0, 0.5, 0, 0, 1);
		Component.Anchor originB = createAnchor(pivotB, 0, 0, 0.5, 0, 0, 0);
		Component.Anchor originC = createAnchor(pivotC, 0, 0, 1, 0, 0, 0.5);
		Component.Anchor originD = createAnchor(pivotD, 0, 0, 0, 0, 0, 0.5);
		beginFace(originA, true);
		addEdge(corner11, originC);
		addEdge(corner10, originB);
		addEdge(corner00, originD);
		addEdge(corner01, originA);
		addFace(originA);
		addEdge(corner11, originC);
		addEdge(corner10, originB);
		addEdge(corner00, originD);
		addEdge(corner01, originA);
	}
}
