/*
 * Draws a rectangular table in 3D and builds its plan outline from the four corners. applyLayout
 * sizes a 2-unit top to the current width and depth, places four 5 by 5 legs inset 8 from each
 * side, and adds a 10-unit crossbar that is 13 narrower and shallower than the top. rebuild adds
 * the rectangle as two faces that differ only in the boolean flag.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * A simple table with a top surface, four legs and a crossbar.
 */
public class Table extends Shape {

	public Table(int id) {
		super(id);
	}

	@Override
	public double computeTop() {
		return 85;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 20;
	}

	@Override
	protected double getMinWidth() {
		return 1;
	}

	@Override
	protected double getMinHeight() {
		return 1;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		// render top
		matrix.setFootprint(renderer.pathStack);
		renderer.pathStack.setSizeX(getCurrentWidth());
		renderer.pathStack.setSizeZ(getCurrentDepth());
		renderer.pathStack.setSizeY(2);
		renderer.pathStack.render(matrix.duplicate().translate(0, (float) height / 2 - 1, 0));

		// render legs
		matrix.setFootprint(renderer.baseStack);
		renderer.baseStack.setSizeX(5);
		renderer.baseStack.setSizeZ(5);
		renderer.baseStack.setSizeY(height - 2f);
		((RenderContext.DrawState) renderer.baseStack).setFlag(false, 4);

		double inset = 8;
		// Leg centres sit 8 inside each half-extent, so width 120 and depth 80 put them at x ±52
		// and z ±32.
		double x = getCurrentWidth() / 2 - inset;
		double z = getCurrentDepth() / 2 - inset;
		renderer.baseStack.render(matrix.duplicate().translate(x, -1, z));
		renderer.baseStack.render(matrix.duplicate().translate(-x, -1, z));
		renderer.baseStack.render(matrix.duplicate().translate(x, -1, -z));
		renderer.baseStack.render(matrix.duplicate().translate(-x, -1, -z));

		// crossbar
		renderer.baseStack.setSizeX(getCurrentWidth() - 13);
		// The crossbar is 13 smaller than the top in both width and depth, so 120 by 80 gives 107
		// by 67, and it is shifted up by half the height less 7.
		renderer.baseStack.setSizeZ(getCurrentDepth() - 13);
		renderer.baseStack.setSizeY(10);
		renderer.baseStack.render(matrix.duplicate().translate(0, (height / 2) - 5 - 2, 0));

	}

	@Override
	protected void rebuild() {
		addFace(corner01, corner11, corner10, corner00, 0, true);

		addFace(corner01, corner11, corner10, corner00, 0, false);
		endFace();
	}

}
