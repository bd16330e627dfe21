/*
 * Describes a thin tile symbol, height 0.1 between 85 and 86, sized 27.5 to 150 on each side. It
 * is decorated with a grid of discs that alternate between radius 9 and 6 like a checkerboard.
 * rebuild and applyLayout walk the same grid built from countDivisions, so the flat symbol and the
 * 3D render hold the same number of discs in the same cells.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class Tiles extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseCut = new Anchor();

	public Tiles(int guid) {
		super(guid);
	}

	/**
	 * Maps a side length to 1, 2 or 3 grid cells: below 49 gives 1, 49 up to below 80 gives 2, and
	 * 80 and up gives 3.
	 */
	private int countDivisions(double size) {
		return size < 49 ? 1 : (size < 80 ? 2 : 3);
	}

	@Override
	public double computeTop() {
		return 86;
	}

	@Override
	public double computeBottom() {
		return 85;
	}

	@Override
	public double computeHeight() {
		return 0.1;
	}

	@Override
	protected double getMinWidth() {
		return 27.5;
	}

	@Override
	protected double getMaxWidth() {
		return 150;
	}

	@Override
	protected double getMinHeight() {
		return 27.5;
	}

	@Override
	protected double getMaxHeight() {
		return 150;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double width) {
		renderer.baseStack.setWidth(getWidth());
		renderer.baseStack.setHeight(width);
		renderer.baseStack.setDepth(getHeight());
		renderer.baseStack.draw(matrix.copy());
		matrix.resetState(renderer.edgeRenderer);

		renderer.edgeRenderer.setSegments(15);
		renderer.edgeRenderer.setHeight(0.5);
		renderer.edgeRenderer.setFaceVisible(false, 1);

		// alternate large and small circles in a checkerboard pattern
		boolean f1 = true;
		// this.width is needed because the parameter width shadows the field. With 3 divisions dx
		// is 1/3, so x takes 1/6, 1/2 and 5/6, then stops at 7/6. Starting half a step in centres
		// each disc in its cell.
		double dx = 1.0 / countDivisions(this.width);
		double dz = 1.0 / countDivisions(height);
		for (double z = dz / 2; z < 1.0; z += dz) {
			// Each row starts from the opposite size to the row before, and each column flips it
			// again, giving the checkerboard.
			boolean f2 = f1;
			for (double x = dx / 2; x < 1.0; x += dx) {
				renderer.edgeRenderer.setRadiusX(f2 ? 9.0 : 6.0);
				renderer.edgeRenderer.setRadiusZ(f2 ? 9.0 : 6.0);
				// x and z are fractions from 0 to 1, so subtracting 0.5 and scaling by the size
				// places each disc relative to the shape's centre.
				renderer.edgeRenderer.draw(matrix.copy().translate(getWidth() * (x - 0.5), 0.0, getHeight() * (z - 0.5)).translateY(-0.5));
				f2 = !f2;
			}
			f1 = !f1;
		}
	}

	@Override
	protected void rebuild() {
		addFace(corner01, corner11, corner10, corner00, 0.0, true);
		addFace(corner01, corner11, corner10, corner00, 0.0, false);
		resetPanels();

		boolean f1 = true;
		double dx = 1.0 / countDivisions(width);
		double dz = 1.0 / countDivisions(height);
		for (double z = dz / 2; z < 1.0; z += dz) {
			boolean f2 = f1;
			for (double x = dx / 2; x < 1.0; x += dx) {
				addDisc(createCut(baseCut, 0.0, 0.0, x, 0.0, 0.0, z), f2 ? 9.0 : 6.0, false);
				f2 = !f2;
			}
			f1 = !f1;
		}
	}
}
