/*
 * Describes a fixed-size round window symbol: canResize is false and rebuild forces width and
 * height to 32.5. rebuild builds four mirrored corner brackets, each a face plus a side and three
 * supports, and then two discs around the centre. applyLayout renders a ring on edgeRenderer and
 * two crossed bars on baseStack, adding extra bars when the given width exceeds 4. Because getType
 * returns 2, both the > 0 and > 1 colour tests pass, so the ring uses getColor(0) and the bars use
 * getColor(1).
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class Window extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseCut = new Anchor(), leftCut = new Anchor(), rightCut = new Anchor(), rearCut = new Anchor();
	public Window(int guid) {
		super(guid);
	}

	@Override
	public double computeTop() {
		return 45;
	}

	@Override
	public double computeBottom() {
		return 0.0;
	}

	@Override
	public double computeHeight() {
		return 10.0;
	}

	@Override
	public boolean canResize() {
		return false;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double width) {
		((RenderContext.DrawState) renderer.edgeRenderer).setColor(getType() > 0 ? getColor(0) : 0xffffff);
		renderer.edgeRenderer.setSegments(13);
		renderer.edgeRenderer.setHeight(2.0);
		// The ring radius is half the width plus 1.45, e.g. 32.5 / 2 + 1.45 = 17.7. rebuild uses
		// the same formula for its discs.
		renderer.edgeRenderer.setRadiusX(getWidth() / 2 + 1.45);
		renderer.edgeRenderer.setRadiusZ(getWidth() / 2 + 1.45);
		renderer.edgeRenderer.draw(matrix.copy().translateY(0));

		((RenderContext.DrawState) renderer.baseStack).setColor(getType() > 1 ? getColor(1) : 0xffffff);
		renderer.baseStack.setWidth(2.0);
		renderer.baseStack.setHeight(2.0);
		// Bar length is width divided by 0.8, e.g. 32.5 / 0.8 = 40.625, longer than the ring's
		// diameter of 35.4. The two bars are turned +45 and -45 degrees about their centre to form
		// a cross.
		double depth = getWidth() / 0.8;
		renderer.baseStack.setDepth(depth);
		renderer.baseStack.draw(matrix.copy().translateY(2.0).rotateAboutCenter(45, 0.0, 0.0));
		matrix.resetState(renderer.baseStack);
		// bars spanning the width, drawn only when it exceeds 4
		if (width > 4) {
			matrix.saveState(renderer.baseStack);
			// Here width is the applyLayout argument, not getWidth(). The bars are 4 shorter than
			// it and sit at plus and minus half the diagonal length less 1, with face 1 hidden.
			// saveState and restoreState bracket these changes.
			renderer.baseStack.setDepth(width - 4);
			((RenderContext.DrawState) renderer.baseStack).setFaceVisible(false, 1);
			renderer.baseStack.draw(matrix.copy().rotate(90, 0, 0).translate(0.0, depth / 2 - 1.0, width / 2 - 1.0));
			renderer.baseStack.draw(matrix.copy().rotate(90, 0, 0).translate(0.0, -depth / 2 + 1.0, width / 2 - 1.0));
			matrix.restoreState();
		}

		((RenderContext.DrawState) renderer.baseStack).setFaceVisible(true, 1);
		// Face 1 is shown again and depth is set back to the diagonal length, since the branch
		// above set it to width - 4.
		renderer.baseStack.setDepth(depth);
		renderer.baseStack.draw(matrix.copy().translateY(2.0).rotateAboutCenter(-45, 0.0, 0.0));
		// bars spanning the width, drawn only when it exceeds 4
		if (width > 4) {
			matrix.saveState(renderer.baseStack);
			renderer.baseStack.setDepth(width - 4);
			((RenderContext.DrawState) renderer.baseStack).setFaceVisible(false, 1);
			renderer.baseStack.draw(matrix.copy().rotate(90, 0, 0).translate(0.0, depth / 2 - 1.0, width / 2 - 1.0));
			renderer.baseStack.draw(matrix.copy().rotate(90, 0, 0).translate(0.0, -depth / 2 + 1.0, width / 2 - 1.0));
			matrix.restoreState();
		}
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected void rebuild() {
		// The size is reset on every rebuild, which keeps the symbol at 32.5 by 32.5 and the disc
		// radius below at 17.7.
		setWidth(32.5);
		setHeight(32.5);

		// Each of the four blocks anchors at one corner through fractions of 0 or 1 on both axes.
		// The offsets 1.5, 3 and 4.5 flip sign wherever the fraction is 1, so the four brackets
		// mirror one another across both axes. This block sits at x fraction 0, z fraction 1.
		addFace(createCut(baseCut, 0.0, 0.0, 0.0, -1.5, 0.0, 1.0), createCut(leftCut, 1.5, 0.0, 0, 0.0, 0.0, 1), createCut(rightCut, 4.5, 0.0, 0, -3, 0.0, 1), createCut(rearCut, 3.0, 0.0, 0, -4.5, 0.0, 1),
				0.0, true, 1);
		// The side and the supports reuse baseCut right after the face. The side takes the face's
		// fourth corner, and the supports take its first three corners.
		addSide(createCut(baseCut, 3.0, 0.0, 0, -4.5, 0.0, 1));
		addSupport(createCut(baseCut, 0.0, 0.0, 0, -1.5, 0.0, 1));
		addSupport(createCut(baseCut, 1.5, 0.0, 0, 0.0, 0.0, 1));
		addSupport(createCut(baseCut, 4.5, 0.0, 0, -3, 0.0, 1));

		addFace(createCut(baseCut, 0.0, 0.0, 1.0, -1.5, 0.0, 1), createCut(leftCut, -1.5, 0.0, 1, 0.0, 0.0, 1), createCut(rightCut, -4.5, 0.0, 1, -3, 0.0, 1), createCut(rearCut, -3.0, 0.0, 1, -4.5, 0.0, 1),
				0.0, true, 1);
		addSide(createCut(baseCut, -3.0, 0.0, 1, -4.5, 0.0, 1));
		addSupport(createCut(baseCut, 0.0, 0.0, 1, -1.5, 0.0, 1));
		addSupport(createCut(baseCut, -1.5, 0.0, 1, 0.0, 0.0, 1));
		addSupport(createCut(baseCut, -4.5, 0.0, 1, -3, 0.0, 1));

		addFace(createCut(baseCut, 0.0, 0.0, 1.0, 1.5, 0.0, 0), createCut(leftCut, -1.5, 0.0, 1, 0.0, 0.0, 0), createCut(rightCut, -4.5, 0.0, 1, 3, 0.0, 0), createCut(rearCut, -3.0, 0.0, 1, 4.5, 0.0, 0),
				0.0, true, 1);
		addSide(createCut(baseCut, -3.0, 0.0, 1, 4.5, 0.0, 0));
		addSupport(createCut(baseCut, 0.0, 0.0, 1, 1.5, 0.0, 0));
		addSupport(createCut(baseCut, -1.5, 0.0, 1, 0.0, 0.0, 0));
		addSupport(createCut(baseCut, -4.5, 0.0, 1, 3, 0.0, 0));

		addFace(createCut(baseCut, 0.0, 0.0, 0.0, 1.5, 0.0, 0), createCut(leftCut, 1.5, 0.0, 0, 0.0, 0.0, 0), createCut(rightCut, 4.5, 0.0, 0, 3, 0.0, 0), createCut(rearCut, 3.0, 0.0, 0, 4.5, 0.0, 0),
				0.0, true, 1);
		addSide(createCut(baseCut, 3.0, 0.0, 0, 4.5, 0.0, 0));
		addSupport(createCut(baseCut, 0.0, 0.0, 0, 1.5, 0.0, 0));
		addSupport(createCut(baseCut, 1.5, 0.0, 0, 0.0, 0.0, 0));
		addSupport(createCut(baseCut, 4.5, 0.0, 0, 3, 0.0, 0));

		// Both discs share the centre fraction 0.5, 0.5 and the same radius. One passes true, 0
		// and null, the other false, like the true/false face pairs in the other symbols.
		addDisc(createCut(baseCut, 0, 0, 0.5, 0, 0, 0.5), width / 2 + 1.45, true, 0, null);
		addDisc(createCut(baseCut, 0, 0, 0.5, 0, 0, 0.5), width / 2 + 1.45, false);

	}
}
