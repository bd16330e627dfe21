package com.ml.planik.furniture;

import com.ml.planik.model.FillPattern;

/**
 * A rectangle filled with its hatch pattern (any of {@link FillPattern}) and outlined; in 3D a
 * box of its size and height.
 */
public class RectangleHatch extends Rectangle {

	public RectangleHatch(int id) {
		super(id);
		hatchStyle = FillPattern.RIGHT;
	}

	@Override
	public FillPattern[] getHatchTypes() {
		return FillPattern.values();
	}

	@Override
	protected void rebuild() {
		drawSidesDetailed(corner01, 0, corner11, 0, corner10, 0, corner00, 0, hatchStyle.filled, 0, null, hatchStyle, 1);
		drawQuad(corner01, corner11, corner10, corner00, 0, false);
		commitSymbol();
	}
}
