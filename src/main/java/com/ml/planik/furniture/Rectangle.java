package com.ml.planik.furniture;

/**
 * A plain rectangle, filled with its colour and outlined; in 3D a box of its size and height.
 */
public class Rectangle extends Shape {

	public Rectangle(int id) {
		super(id);
	}

	@Override
	public double computeTop() {
		return 100;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 100;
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
	protected void rebuild() {
		drawQuad(corner01, corner11, corner10, corner00, 0, true);
		drawQuad(corner01, corner11, corner10, corner00, 0, false);
		commitSymbol();
	}
}
