/*
 * A cart symbol built on SpringBase, with a fixed height of 50 and zero spring force. drawFrame
 * renders into the shared r.baseStack and resizes it before each render: first a long bar, then a
 * leaf sized by the WallRenderer and placed according to level.closed, then two small pegs.
 * buildGuides copies the level's colors into colors, then adds two panel groups and two beams,
 * reusing the four scratch anchors for every derive call.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Door;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public class Cart extends SpringBase {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor(), anchor1 = new Anchor(), anchor2 = new Anchor(), anchor3 = new Anchor();

	public Cart(Door level, Door.Shape shape) {
		super(level, shape);
		// Both entries are overwritten with level.frameColor and level.color when buildGuides
		// runs.
		colors = new int[] {0xffffff, 0xffffff};
	}


	@Override
	public double computeHeight() {
		return 50;
	}

	@Override
	public double computeForce(double d, double vel) {
		return 0;
	}

	@Override
	public void drawFrame(RenderContext r, MatrixStack ms, WallRenderer wr) {
		ms.pushBox(r.baseStack);
		ms.setFootprint(r.baseStack);

		r.baseStack.reset();
		((RenderContext.DrawState) r.baseStack).fillColor(level.frameColor);
		// The bar is twice the width plus 20 long, so width 40 gives 100.
		r.baseStack.setSizeX(width * 2 + 20);
		r.baseStack.setSizeY(5);
		r.baseStack.setSizeZ(5.5);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 1);
		// getSpanY and getSpanZ are read after the sizes above are set, so the bar is offset by
		// its own depth plus 2 and by its own height.
		r.baseStack.render(ms.duplicate().alignLeft(-10)
			.alignFront(-r.baseStack.getSpanY() - 2).alignTop(-r.baseStack.getSpanZ()));

		wr.prepare(width, level.getTop() - level.getBottom(), 5, level.leafStyle);
		// A closed leaf sits at 0, while an open one shifts by 95% of the width, e.g. 38 for width
		// 40.
		r.baseStack.render(ms.duplicate()
			.alignLeft(level.closed ? 0 : width * 0.95)
			.alignTop(-r.baseStack.getSpanZ() - 0.5));
		wr.drawWindow(level.leafStyle);
		wr.drawHandle(r, ms, 5, true, true);

		((RenderContext.DrawState) r.baseStack).setFlag(false, 4);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 5);
		// Flags 4 and 5 stay cleared from here on, and the 1×2×1 peg is drawn at a quarter and at
		// three quarters of the width.
		r.baseStack.setSizeX(1);
		r.baseStack.setSizeY(2);
		r.baseStack.setSizeZ(1);
		r.baseStack.render(ms.duplicate().alignLeft(width * 0.25).alignFront(-2));
		r.baseStack.render(ms.duplicate().alignLeft(width * 0.75).alignFront(-2));
	}

	@Override
	protected Anchor createTemplate() {
		// For body height 50, below is -12 - 25 = -37.
		double below = -12 - getBodyHeight() / 2;
		return derive(shape, 5, 0, 2, below, 0, 0);
	}

	@Override
	protected void buildGuides() {
		colors[0] = level.frameColor;
		colors[1] = level.color;
		double h = getBodyHeight() / 2;
		createTemplate();
		// With body height 50, h is 25, so the first group lies between heights -28 and -26.
		double ef = -3 - h;
		addPanel(derive(anchor0, -10, 0, 0, ef, 0, 0),
				derive(anchor1, 10, 0, 2, ef, 0, 0),
				derive(anchor2, 10, 0, 2, -h - 1, 0, 0),
				derive(anchor3, -10, 0, 0, -h -1, 0, 0), 0, true, 0);
		addPanel(anchor0, anchor1, anchor2, anchor3, 0, false);
		finishPanels();
		ef = -5 - h;
		addPanel(derive(anchor0, -5, 0, 1, -h - 12, 0, 0),
				derive(anchor1, 5, 0, 2, -h - 12, 0, 0),
				derive(anchor2, 5, 0, 2, ef, 0, 0),
				derive(anchor3, -5, 0, 1, ef, 0, 0), 0, true, 1);
		addPanel(anchor0, anchor1, anchor2, anchor3, 0, false);
		finishPanels();
		// beams
		addBeam(derive(anchor0, 0, 0, 1, -3 - h, 0, 0), derive(anchor1, 0, 0, 1, ef, 0, 0));
		addBeam(derive(anchor0, 0, 0, 2, -3 - h, 0, 0), derive(anchor1, 0, 0, 2, ef, 0, 0));
	}
}
