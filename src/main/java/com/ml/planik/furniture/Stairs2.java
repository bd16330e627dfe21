/*
 * Describes a stair symbol with a fixed vertical extent: bottom 0, top 40 and height 31. Its width
 * may range from 40 to 400 and its depth from 90 to 350. rebuild lays down the outline face and
 * then either one stair panel or, once width reaches 120, two side-by-side panels. applyLayout
 * draws the 3D form as a series of boxes on the renderer's shared baseStack, changing that stack's
 * size, face visibility and colour between draws.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class Stairs2 extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseCut = new Anchor(), leftCut = new Anchor(), rightCut = new Anchor(), rearCut = new Anchor();
	public Stairs2(int guid) {
		super(guid);
	}

	@Override
	public double computeTop() {
		return 40;
	}

	@Override
	public double computeBottom() {
		return 0.0;
	}

	@Override
	public double computeHeight() {
		return 31.0;
	}

	@Override
	protected double getMinWidth() {
		return 40.0;
	}
	@Override
	protected double getMaxWidth() {
		return 400.0;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double width) {
		renderer.baseStack.setWidth(getWidth());
		renderer.baseStack.setHeight(width);
		renderer.baseStack.setHeight(40.0 + width);
		// The first box is a plate 5 deep drawn from the back, 40 plus width high. The next is a
		// front plate 5 deep and width - 5 high, so the rear plate stands 45 taller.
		renderer.baseStack.setDepth(5.0);
		renderer.baseStack.draw(matrix.copy().translateZFromBack(0).translateX(0.0));
		renderer.baseStack.setHeight(width - 5);
		renderer.baseStack.draw(matrix.copy().translateZ(0.0).translateX(0.0));
		renderer.baseStack.setHeight(10.0);
		// Depth is the shape's height minus the two 5-deep plates, e.g. 90 - 5 - 5 = 80, so this
		// slab, drawn at z 5, fills the gap between them. Faces 0 and 1 are hidden for this draw
		// only.
		renderer.baseStack.setDepth(getHeight() - 5 - 5);
		((RenderContext.DrawState) renderer.baseStack).setFaceVisible(false, 0);
		((RenderContext.DrawState) renderer.baseStack).setFaceVisible(false, 1);
		renderer.baseStack.draw(matrix.copy().translateZ(5.0).translateY(20.0));
		((RenderContext.DrawState) renderer.baseStack).setFaceVisible(true, 0);
		((RenderContext.DrawState) renderer.baseStack).setFaceVisible(true, 1);
		((RenderContext.DrawState) renderer.baseStack).setFaceVisible(false, 5);
		((RenderContext.DrawState) renderer.baseStack).setColor(0xffffff);
		renderer.baseStack.setHeight(20.0);
		// Width shrinks by 5 on each side, e.g. 100 becomes 90, for the white box drawn at the
		// front.
		renderer.baseStack.setWidth(getWidth() - 5 - 5);
		renderer.baseStack.draw(matrix.copy().translateZ(5.0).translateY(0.0));
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected double getMinHeight() {
		return 90;
	}

	@Override
	protected double getMaxHeight() {
		return 350;
	}

	@Override
	protected void rebuild() {
		// The outline face is added twice, once with flag true and index 0 and once with flag
		// false. resetPanels follows each such pair before the next face is built.
		addFace(corner01, corner11, corner10, corner00, 0.0, true, 0);
		addFace(corner01, corner11, corner10, corner00, 0.0, false);
		resetPanels();
		// Below 120 one panel uses cuts at fractions 0.0 and 1.0 with offsets 5 and -5. From 120
		// up (120 included), the left panel's inner cuts pair fraction 0.5 with offset -2.5 and
		// the right panel's with 2.5, so the two panels stop 2.5 either side of the middle.
		if (width < 120) {
			// single stair panel
			addFace(
					createCut(baseCut, 5, 0, 0.0, 35, 0.0, 0.0),
					createCut(leftCut, -5, 0, 1.0, 35, 0.0, 0.0),
					createCut(rightCut, -5, 0, 1.0, 5, 0.0, 0.0),
					createCut(rearCut, 5, 0, 0.0, 5, 0.0, 0.0),
					3.0, true, 1);
			addFace(
					createCut(baseCut, 5, 0, 0.0, 35, 0.0, 0.0),
					createCut(leftCut, -5, 0, 1.0, 35, 0.0, 0.0),
					createCut(rightCut, -5, 0, 1.0, 5, 0.0, 0.0),
					createCut(rearCut, 5, 0, 0.0, 5, 0.0, 0.0),
					3.0, false);
			resetPanels();
		}
		else {
			// left stair panel
			addFace(
					createCut(baseCut, 5, 0, 0.0, 35, 0.0, 0.0),
					createCut(leftCut, -2.5, 0, 0.5, 35, 0.0, 0.0),
					createCut(rightCut, -2.5, 0, 0.5, 5, 0.0, 0.0),
					createCut(rearCut, 5, 0, 0.0, 5, 0.0, 0.0),
					3.0, true, 1);
			addFace(
					createCut(baseCut, 5, 0, 0.0, 35, 0.0, 0.0),
					createCut(leftCut, -2.5, 0, 0.5, 35, 0.0, 0.0),
					createCut(rightCut, -2.5, 0, 0.5, 5, 0.0, 0.0),
					createCut(rearCut, 5, 0, 0.0, 5, 0.0, 0.0),
					3.0, false);
			resetPanels();
	
			// right stair panel
			addFace(
					createCut(baseCut, 2.5, 0, 0.5, 35, 0.0, 0.0),
					createCut(leftCut, -5, 0, 1.0, 35, 0.0, 0.0),
					createCut(rightCut, -5, 0, 1.0, 5, 0.0, 0.0),
					createCut(rearCut, 2.5, 0, 0.5, 5, 0.0, 0.0),
					3.0, true, 1);
			addFace(
					createCut(baseCut, 2.5, 0, 0.5, 35, 0.0, 0.0),
					createCut(leftCut, -5, 0, 1.0, 35, 0.0, 0.0),
					createCut(rightCut, -5, 0, 1.0, 5, 0.0, 0.0),
					createCut(rearCut, 2.5, 0, 0.5, 5, 0.0, 0.0),
					3.0, false);
			resetPanels();
		}
	}
}
