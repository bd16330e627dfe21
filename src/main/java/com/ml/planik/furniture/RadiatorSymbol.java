/*
 * Radiator of fixed height 12 and width 12–300, drawn as 12-wide segments on a 24 pitch.
 * countSegments is shared by applyLayout (3D boxes from renderer.baseStack) and rebuild (2D
 * parts), so both views use the same segment count.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class RadiatorSymbol extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor(), anchor1 = new Anchor(), anchor2 = new Anchor(), anchor3 = new Anchor();

	public RadiatorSymbol(int id) {
		super(id);
	}

	@Override
	protected double getMinWidth() {
		return 12;
	}

	@Override
	protected double getMaxWidth() {
		return 300;
	}

	@Override
	protected double getMinHeight() {
		return 12;
	}

	@Override
	protected double getMaxHeight() {
		return 12;
	}

	@Override
	public double computeTop() {
		return 3 * 80;
	}

	@Override
	public double computeBottom() {
		return 220;
	}

	@Override
	public double computeHeight() {
		return 5;
	}

	private int countSegments() {
		// Truncating division: width 12 gives 1, width 60 gives 3 (segments at 0, 24 and 48, the
		// last ending at 60), and width 300 gives 13.
		return (int) ((width + 12) / 24);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack stack, double length) {
		final int segments = countSegments();
		final double effectiveDepth = 12;
		final double effectiveWidth = 12;

		// Sizes are set once before the loop; each iteration only changes the left alignment,
		// stepping by 24.
		renderer.baseStack.setSizeZ(effectiveDepth);
		renderer.baseStack.setSizeY(length);
		renderer.baseStack.setSizeX(effectiveWidth);

		double x = 0;
		for (int i = 0; i < segments; ++i) {
			renderer.baseStack.render(stack.duplicate().alignLeft(x));
			x += 24;
		}
	}

	@Override
	protected void rebuild() {
		final int segments = countSegments();

		for (int i = 0; i < segments; ++i) {
			// Each segment adds the same four anchors twice, with the final flag true and then
			// false, then addCore and a two-anchor part across the segment.
			addPart(offsetAnchor(anchor0, i * 24, 0, 0, 0, 0, 1), offsetAnchor(anchor1, i * 24 + 12, 0, 0, 0, 0, 1),
					offsetAnchor(anchor2, i * 24 + 12, 0, 0, 0, 0, 0), offsetAnchor(anchor3, i * 24, 0, 0, 0, 0, 0), 0, true);
			addPart(offsetAnchor(anchor0, i * 24, 0, 0, 0, 0, 1), offsetAnchor(anchor1, i * 24 + 12, 0, 0, 0, 0, 1),
					offsetAnchor(anchor2, i * 24 + 12, 0, 0, 0, 0, 0), offsetAnchor(anchor3, i * 24, 0, 0, 0, 0, 0), 0, false);

			addCore();
			addPart(offsetAnchor(anchor0, i * 24, 0, 0, 0, 0, 1), offsetAnchor(anchor1, i * 24 + 12, 0, 0, 0, 0, 0));

		}
	}
}
