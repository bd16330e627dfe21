/*
 * A two-leaf sliding door symbol on SpringBase with a fixed top of 200, bottom of 0 and height of
 * 50, mirrored as the level's flags say. drawFrame draws the frame through the WallRenderer, then
 * renders two leaves into r.baseStack at opposite ends and at opposite depths. buildGuides adds
 * five beams at width fractions 0, 0.45, 0.55 and 1, offset by mount, and then calls
 * createTemplate.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Door;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

/**
 * Sliding door with two leaves.
 */
public final class Elevator extends SpringBase {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor(), anchor1 = new Anchor();

	public Elevator(Door level, Door.Shape shape) {
		super(level, shape);
	}

	@Override
	public double computeTop() {
		return 200;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 50;
	}

	@Override
	public boolean isMirrorX() {
		return level.mirrorX;
	}

	@Override
	public boolean isMirrorY() {
		return level.mirrorY;
	}

	@Override
	public double computeForce(double o, double stretch) {
		// Caps the force at 5, so body height 3 gives 3 and body height 20 gives 5.
		return Math.min(getBodyHeight(), 5.);
	}

	@Override
	public void drawFrame(RenderContext r, MatrixStack ms, WallRenderer wr) {
		wr.drawFrame(true, this, 5, false, false, false);
		// The inner span is the width minus 5 per side minus 1, and each leaf takes 55% of it.
		// Width 111 gives 55, and the two leaves together cover 110% of the span.
		double leafWidth = (width - 10 - 1) * 0.55;

		r.baseStack.reset();
		((RenderContext.DrawState) r.baseStack).fillColor(level.color);
		// The leaf height is the opening height less 11, which matches the 5 and 1 margins taken
		// from the width.
		wr.prepare(leafWidth, level.getTop() - level.getBottom() - 5 - 5 - 1, 5, level.leafStyle);
		r.baseStack.render(ms.duplicate().alignLeft(5.5).alignBack(5.5).translate(0, 0, -2.75));
		wr.drawWindow(level.leafStyle);
		wr.drawHandle(r, ms, 5, true, true);
		ms.pop();

		r.baseStack.reset();
		((RenderContext.DrawState) r.baseStack).fillColor(level.color);
		wr.prepare(leafWidth, level.getTop() - level.getBottom() - 5 - 5 - 1, 5, level.leafStyle);
		// A closed leaf sits 5.5 from the right, mirroring the first leaf's 5.5 from the left; an
		// open leaf moves to 60% of leafWidth.
		r.baseStack.render(ms.duplicate().alignRight(level.closed ? 5.5 : leafWidth * 0.6).alignBack(5.5).translate(0, 0, 2.75));
		wr.drawWindow(level.leafStyle);
		wr.drawHandle(r, ms, 5, true, false);
	}

	@Override
	protected Anchor createTemplate() {
		// mount never exceeds half the width, e.g. width 6 gives 3; buildGuides computes it the
		// same way.
		double mount = Math.min(5, width / 2);
		return derive(shape, 0., 0, 0.55, mount, 0, 0);
	}

	@Override
	protected void buildGuides() {
		double mount = Math.min(5, width / 2);
		addBeam(derive(anchor0, 0, 0, 0, 0, 0, 0), derive(anchor1, 0, 0, 1, 0, 0, 0));
		addBeam(derive(anchor0, 0, 0, 0, mount, 0, 0), derive(anchor1, 0, 0, 0.55, mount, 0, 0));
		addBeam(derive(anchor0, 0, 0, 0.55, mount, 0, 0), derive(anchor1, 0, 0, 0.55, 0, 0, 0));

		addBeam(derive(anchor0, 0, 0, 0.45, -mount, 0, 0), derive(anchor1, 0, 0, 1, -mount, 0, 0));
		addBeam(derive(anchor0, 0, 0, 0.45, -mount, 0, 0), derive(anchor1, 0, 0, 0.45, 0, 0, 0));

		createTemplate();
	}



}
