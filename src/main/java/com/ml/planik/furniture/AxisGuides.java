/*
 * Builds the guide geometry of a spring-based symbol as two straight lines, one at plus and one at
 * minus half the depth, each spanning relative positions 0 to 1. `level.style` 0 draws them solid
 * and 1 draws them dashed. Every other override here returns a constant or does nothing: not
 * valid, zero top and bottom, height 30, no template, no frame drawing and zero force.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Door;
import com.ml.planik.furniture.Component.Anchor;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

/**
 * Axis guide lines of a {@link SpringBase}, plain or dashed depending on the style.
 */
public final class AxisGuides extends SpringBase {

	/** Scratch anchors of the symbol. */
	final Anchor baseAnchor = new Anchor(), pivotAnchor = new Anchor();
	/**
	 * One shared dash pattern of equal dash and gap lengths, passed to every dashed line this
	 * class adds.
	 */
	private static final float[] dashPattern = new float[] { 10f, 10f };

	public AxisGuides(Door door, Door.Shape connector) {
		super(door, connector);
	}
	
	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public double computeTop() {
		return 0;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	protected Anchor createTemplate() {
		return null;
	}

	@Override
	public double computeHeight() {
		return 30;
	}

	@Override
	public void drawFrame(RenderContext renderer, MatrixStack matrixStack, WallRenderer wallRenderer) {
		// nothing to do
	}

	@Override
	public double computeForce(double aDistance, double bDistance) {
		return 0.0;
	}

	@Override
	protected void buildGuides() {
		// The lines sit symmetrically about the axis; for example, a depth of 80 places them at x
		// = +40 and x = -40.
		double halfWidth = depth / 2.0;
		switch (level.style) {
		case 0:
			// The first line runs from relative 0 to 1 at +halfWidth and the second from 1 to 0 at
			// -halfWidth, so they point in opposite directions. A style other than 0 or 1 adds no
			// lines at all.
			addLine(anchorAt(baseAnchor, 0, 0, 0, halfWidth, 0, 0), anchorAt(pivotAnchor, 0, 0, 1, halfWidth, 0, 0));
			addLine(anchorAt(baseAnchor, 0, 0, 1, -halfWidth, 0, 0), anchorAt(pivotAnchor, 0, 0, 0, -halfWidth, 0, 0));
			break;

		case 1:
			// Uses the same endpoints as the solid case, plus the dash pattern and the DXF dashed
			// line style, so exported drawings keep the dashes.
			addLine(anchorAt(baseAnchor, 0, 0, 0, halfWidth, 0, 0), anchorAt(pivotAnchor, 0, 0, 1, halfWidth, 0, 0), -1.0d, dashPattern, DxfWriter.LineStyle.DASHED, 0);
			addLine(anchorAt(baseAnchor, 0, 0, 1, -halfWidth, 0, 0), anchorAt(pivotAnchor, 0, 0, 0, -halfWidth, 0, 0), -1.0d, dashPattern, DxfWriter.LineStyle.DASHED, 0);
			break;
		}
	}
}
