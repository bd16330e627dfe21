/*
 * A Shape symbol that switches between a short and a tall layout through one test, fitsShortLevel,
 * which getMinWidth, applyLayout and rebuild each call. applyLayout renders a series of boxes into
 * the shared r.baseStack and changes its size, flags and corners between renders, so each box
 * inherits any setting not changed before it. rebuild adds panels, quads, edges, brackets and
 * beams through the four scratch anchors, and adds more beams as the width grows. The constant
 * fields are the dimensions used by both methods.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class Tower extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor(), anchor1 = new Anchor(), anchor2 = new Anchor(), anchor3 = new Anchor();

	final double wallWidth = 20;
	final double gap = 10;
	final double margin = 5;
	/**
	 * Serves both as the width limit in fitsShortLevel and as a coordinate in the tall branch of
	 * rebuild.
	 */
	final double threshold = 90;
	final double height = 25;
	final double offset = 7;

	public Tower(int id) {
		super(id);
	}

	private boolean fitsShortLevel() {
		// The layout is short when the width is at most 90 + 20 + 7 = 117; width 118 takes the
		// tall layout.
		return width - wallWidth - offset <= threshold;
	}

	@Override
	public double computeTop() {
		return 45;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 30;
	}

	@Override
	protected double getMinWidth() {
		return fitsShortLevel()
				? 70
				: 117;
	}

	@Override
	public boolean canMirrorX() {
		return true;
	}

	@Override
	protected double getMinHeight() {
		return 45;
	}

	@Override
	protected double getMaxWidth() {
		return 500;
	}

	@Override
	protected double getMaxHeight() {
		return width < 117
				? 117
				: 400;
	}

	@Override
	public void applyLayout(RenderContext r, MatrixStack ms, double o) {
		boolean short2label = fitsShortLevel();
		// In the short layout floor is the whole body height, so g is 0. Otherwise floor is 90,
		// and body height 120 gives g = 30.
		double floor = short2label ? getBodyHeight() : threshold;
		double g = getBodyHeight() - floor;

		// This box spans between the two side walls (the span minus 40) and is floor minus 20
		// high.
		r.baseStack.setSizeX(getSpan() - wallWidth - wallWidth);
		r.baseStack.setSizeZ(floor - wallWidth);
		r.baseStack.setSizeY(wallWidth);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 1);

		r.baseStack.render(ms.duplicate().alignTop(g)
				.alignBack(o - wallWidth));

		// pushBox before the render and pop after it enclose only the rotated box, which is one
		// wall width longer than the box before it.
		ms.pushBox(r.baseStack);
		r.baseStack.setSizeX(getSpan() - wallWidth - wallWidth + wallWidth);
		r.baseStack.setSizeZ(50);
		r.baseStack.render(ms.duplicate().alignBottom(0).rotateX(-95, 0, height));
		ms.pop();

		// Only the tall layout draws this 65 by 20 block, which is g high, against the right wall.
		if (!short2label) {
			r.baseStack.setSizeX(65);
			r.baseStack.setSizeY(20);
			r.baseStack.setSizeZ(g);
			r.baseStack.render(ms.duplicate().alignTop(0)
					.alignBack(o - wallWidth)
					.alignRight(wallWidth));
		}

		((RenderContext.DrawState) r.baseStack).setFlag(true, 1);
		// Flag 1 was set back to true for the remaining boxes; flag 4 is cleared only for the next
		// render and restored right after it.
		r.baseStack.setSizeX(getSpan() - wallWidth - wallWidth);
		r.baseStack.setSizeY(o - wallWidth);
		// innerHeight is floor minus 10, e.g. 80 in the tall layout, and the posts below use it
		// minus 5.
		double innerHeight = floor - gap;
		r.baseStack.setSizeZ(innerHeight);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 4);
		r.baseStack.render(ms.duplicate().alignBottom(0).alignBack(0));
		((RenderContext.DrawState) r.baseStack).setFlag(true, 4);

		if (!short2label) {
			// base is read from the inner box just rendered; the 50-wide column starts there, and
			// its height is the body height minus base minus wallWidth / 4 (5).
			double base = r.baseStack.getSpanZ();
			r.baseStack.setSizeX(50);
			r.baseStack.setSizeZ(getBodyHeight() - base - wallWidth / 4);
			r.baseStack.render(ms.duplicate().alignBottom(base)
					.alignBack(0)
					.alignRight(height));
		}

		// The slab is 50 deep, 10 high and 10 longer than the inner box, and is placed 35 back
		// from o.
		r.baseStack.setSizeY(2 * wallWidth + gap);
		r.baseStack.setSizeZ(gap);
		r.baseStack.setSizeX(getSpan() - wallWidth - wallWidth + gap);
		double back = o - 35;
		r.baseStack.render(ms.duplicate().alignBottom(0)
				.alignBack(back));

		// Each post keeps the slab's depth of 50 and the current flags; the left post moves
		// corners 3 and 7 by -5.
		r.baseStack.setSizeX(wallWidth);
		r.baseStack.setSizeZ(innerHeight - 5);
		r.baseStack.setCorner(-5, 0, 0, 3);
		r.baseStack.setCorner(-5, 0, 0, 7);
		r.baseStack.render(ms.duplicate().alignLeft(0)
				.alignBack(back)
				.alignBottom(5));
		// Corners are reset so the left post's corners do not carry onto the right post, which
		// instead moves corners 2 and 6 by margin.
		r.baseStack.resetCorners();
		r.baseStack.setCorner(margin, 0, 0, 2);
		r.baseStack.setCorner(margin, 0, 0, 6);
		r.baseStack.render(ms.duplicate().alignRight(0)
				.alignBack(back)
				.alignBottom(5));
	}

	@Override
	protected void rebuild() {
		// In the short branch, each wall panel and the floor quad is added once with true and
		// again with false, and finishPanels follows each false copy.
		if (fitsShortLevel()) {
			// minimum width: 70
			addPanel(derive(anchor0, 0, 0, 0, -10, 0, 1),
					derive(anchor1, wallWidth, 0, 0, -10, 0, 1),
					derive(anchor2, wallWidth, 0, 0, margin, 0, 0),
					derive(anchor3, 0, 0, 0, margin, 0, 0), margin - 1, true);

			addPanel(derive(anchor0, -wallWidth, 0, 1, -10, 0, 1),
					derive(anchor1, 0, 0, 1, -10, 0, 1),
					derive(anchor2, 0, 0, 1, margin, 0, 0),
					derive(anchor3, -wallWidth, 0, 1, margin, 0, 0), margin - 1, true);

			addQuad(derive(anchor0, wallWidth, 0, 0, 0, 0, 1), offset,
					derive(anchor1, -wallWidth, 0, 1, 0, 0, 1), offset,
					derive(anchor2, -wallWidth, 0, 1, 0, 0, 0), 0,
					derive(anchor3, wallWidth, 0, 0, 0, 0, 0), 0, true);

			addPanel(derive(anchor0, 0, 0, 0, -10, 0, 1),
					derive(anchor1, wallWidth, 0, 0, -10, 0, 1),
					derive(anchor2, wallWidth, 0, 0, margin, 0, 0),
					derive(anchor3, 0, 0, 0, margin, 0, 0), margin - 1, false);
			finishPanels();

			addPanel(derive(anchor0, -wallWidth, 0, 1, -10, 0, 1),
					derive(anchor1, 0, 0, 1, -10, 0, 1),
					derive(anchor2, 0, 0, 1, margin, 0, 0),
					derive(anchor3, -wallWidth, 0, 1, margin, 0, 0), margin - 1, false);
			finishPanels();

			addQuad(derive(anchor0, wallWidth, 0, 0, 0, 0, 1), offset,
					derive(anchor1, -wallWidth, 0, 1, 0, 0, 1), offset,
					derive(anchor2, -wallWidth, 0, 1, 0, 0, 0), 0,
					derive(anchor3, wallWidth, 0, 0, 0, 0, 0), 0, false);
			finishPanels();

			addBeam(derive(anchor0, wallWidth, 0, 0, height, 0, 0),
					derive(anchor1, -wallWidth, 0, 1, height, 0, 0));

			// more beams on longer shapes
			if (width > 235) {
				// Widths above 235 get beams at a third and at two thirds of the width; widths
				// above 165 up to 235 get one beam in the middle; narrower shapes get none.
				addBeam(derive(anchor0, wallWidth, -40, 0.33, height, 0, 0),
						derive(anchor1, wallWidth, -40, 0.33, 0, 0, 1));
				addBeam(derive(anchor0, wallWidth, -40, 0.67, height, 0, 0),
						derive(anchor1, wallWidth, -40, 0.67, 0, 0, 1));
			} else if (width > 165) {
				addBeam(derive(anchor0, 0, 0, 0.5, height, 0, 0),
						derive(anchor1, 0, 0, 0.5, 0, 0, 1));
			}
		} else {
			// minimum width: 117
			addPanel(derive(anchor0, 0, 0, 0, 80, 0, 0),
					derive(anchor1, wallWidth, 0, 0, 80, 0, 0),
					derive(anchor2, wallWidth, 0, 0, margin, 0, 0),
					derive(anchor3, 0, 0, 0, margin, 0, 0), margin - 1, true);

			addPanel(derive(anchor0, -80, 0, 1, 0, 0, 1),
					derive(anchor1, -margin, 0, 1, 0, 0, 1),
					derive(anchor2, -margin, 0, 1, -wallWidth, 0, 1),
					derive(anchor3, -80, 0, 1, -wallWidth, 0, 1), margin - 1, true);

			// The edge and bracket chain is built twice, first with true and then with false, and
			// finishPanels closes each copy; corner10 is the first bracket both times.
			addEdge(derive(anchor0, wallWidth, 0, 0, 0, 0, 0), true);
			addBracket(corner10);
			addBracket(derive(anchor0, 0, 0, 1, -wallWidth, 0, 1));
			addBracket(derive(anchor0, -83, 0, 1, -wallWidth, 0, 1));
			addBracket(derive(anchor0, -threshold, 0, 1, -wallWidth, 0, 1),
					derive(anchor1, -threshold, 0, 1, -wallWidth - offset, 0, 1));
			addBracket(derive(anchor0, -threshold, 0, 1, threshold, 0, 0));
			addBracket(derive(anchor0, wallWidth + offset, 0, 0, threshold, 0, 0));
			addBracket(derive(anchor0, wallWidth, 0, 0, threshold, 0, 0),
					derive(anchor1, wallWidth, 0, 0, threshold - offset, 0, 0));
			finishPanels();

			addEdge(derive(anchor0, wallWidth, 0, 0, 0, 0, 0), false);
			addBracket(corner10);
			addBracket(derive(anchor0, 0, 0, 1, -wallWidth, 0, 1));
			addBracket(derive(anchor0, -83, 0, 1, -wallWidth, 0, 1));
			addBracket(derive(anchor0, -threshold, 0, 1, -wallWidth, 0, 1),
					derive(anchor1, -threshold, 0, 1, -wallWidth - offset, 0, 1));
			addBracket(derive(anchor0, -threshold, 0, 1, threshold, 0, 0));
			addBracket(derive(anchor0, wallWidth + offset, 0, 0, threshold, 0, 0));
			addBracket(derive(anchor0, wallWidth, 0, 0, threshold, 0, 0),
					derive(anchor1, wallWidth, 0, 0, threshold - offset, 0, 0));
			finishPanels();

			addPanel(derive(anchor0, 0, 0, 0, 80, 0, 0),
					derive(anchor1, wallWidth, 0, 0, 80, 0, 0),
					derive(anchor2, wallWidth, 0, 0, margin, 0, 0),
					derive(anchor3, 0, 0, 0, margin, 0, 0), margin - 1, false);
			finishPanels();

			addPanel(derive(anchor0, -80, 0, 1, 0, 0, 1),
					derive(anchor1, -margin, 0, 1, 0, 0, 1),
					derive(anchor2, -margin, 0, 1, -wallWidth, 0, 1),
					derive(anchor3, -80, 0, 1, -wallWidth, 0, 1), margin - 1, false);
			finishPanels();

			// This third edge, at height 25, is added only with false and gets two brackets at
			// -25.
			addEdge(derive(anchor0, wallWidth, 0, 0, height, 0, 0), false);
			addBracket(derive(anchor0, -25, 0, 1, height, 0, 0));
			addBracket(derive(anchor0, -25, 0, 1, -wallWidth, 0, 1));
			addBeam(derive(anchor0, -threshold, 0, 1, threshold, 0, 0),
					derive(anchor1, -25, 0, 1, threshold, 0, 0));

			// more beams on longer shapes
			if (width > 240) {
				// Above width 240 there are two beams at the thirds; above 170 up to 240 there is
				// one in the middle.
				addBeam(derive(anchor0, wallWidth, -45, 0.33, height, 0, 0),
						derive(anchor1, wallWidth, -45, 0.33, threshold, 0, 0));
				addBeam(derive(anchor0, wallWidth, -45, 0.67, height, 0, 0),
						derive(anchor1, wallWidth, -45, 0.67, threshold, 0, 0));
			} else if (width > 170) {
				addBeam(derive(anchor0, wallWidth, -45, 0.5, height, 0, 0),
						derive(anchor1, wallWidth, -45, 0.5, threshold, 0, 0));
			}

			// more beams on wider shapes
			if (width > 305) {
				// These beams use -110 and put the fraction in the last argument: above width 305
				// there are two at the thirds, and above 235 there is one in the middle.
				addBeam(derive(anchor0, -threshold, 0, 1, threshold, -110, 0.33),
						derive(anchor1, -25, 0, 1, threshold, -110, 0.33));
				addBeam(derive(anchor0, -threshold, 0, 1, threshold, -110, 0.67),
						derive(anchor1, -25, 0, 1, threshold, -110, 0.67));
			} else if (width > 235) {
				addBeam(derive(anchor0, -threshold, 0, 1, threshold, -110, 0.5),
						derive(anchor1, -25, 0, 1, threshold, -110, 0.5));
			}
		}
	}
}
