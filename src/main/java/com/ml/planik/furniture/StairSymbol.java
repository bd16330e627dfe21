/*
 * Stair symbol built on SpringBase from a Door and a Door.Shape. It draws an overlay into a
 * PointRing, draws its frame through WallRenderer and builds guide parts. Its computed top, bottom
 * and height are fixed values. createTemplate returns null and isValid returns false.
 */
package com.ml.planik.furniture;

import com.ml.planik.model.Door;
import com.ml.planik.view.draw.PointRing;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public final class StairSymbol extends SpringBase {

	/** Scratch anchors of the symbol. */
	final Anchor startAnchor = new Anchor(), endAnchor = new Anchor(), anchor0 = new Anchor(), anchor1 = new Anchor();
	public StairSymbol(Door source, Door.Shape source2) {
		super(source, source2);
	}

	@Override
	public double computeForce(double length, double force) {
		// Both arguments are ignored; the result is getBottom capped at 5.
		return Math.min(getBottom(), 5);
	}

	@Override
	public void paintOverlay(PointRing ring) {
		int start, next, end;

		// Each of the three groups adds a segment, an end, a point, an end and a point, then
		// connects them in that order with four drawSegment calls.
		start = ring.addSegment(0, 0, 0, 0);
		next = ring.addEnd(0, 1);
		ring.drawSegment(start, next);
		start = ring.addPoint(0, 1);
		ring.drawSegment(next, start);
		end = ring.addEnd(0, 0);
		ring.drawSegment(start, end);
		ring.drawSegment(end, ring.addPoint(0, 0));

		start = ring.addSegment(4, 0, 4, 0);
		next = ring.addEnd(-4, 1);
		ring.drawSegment(start, next);
		start = ring.addPoint(-2, 0.5);
		ring.drawSegment(next, start);
		end = ring.addEnd(4, 0);
		ring.drawSegment(start, end);
		ring.drawSegment(end, ring.addPoint(4, 0));

		// The third group starts at (2, 0.5), and its last point returns to that same position.
		start = ring.addSegment(2, 0.5, 4, 0);
		next = ring.addEnd(-4, 1);
		ring.drawSegment(start, next);
		start = ring.addPoint(-4, 1);
		ring.drawSegment(next, start);
		end = ring.addEnd(4, 0);
		ring.drawSegment(start, end);
		ring.drawSegment(end, ring.addPoint(2, 0.5));
	}

	@Override
	public void drawFrame(RenderContext renderer2, MatrixStack stack, WallRenderer wallRenderer) {
		// with any other sill mode the flag is on only for ids strictly between 40 and 150, so
		// 40 and 150 themselves give off
		final int sill = level.getSillIn();
		// sill mode 1 forces the flag on, 2 forces it off, otherwise it depends on the id
		wallRenderer.drawFrame(true, this, 5, true, sill == 1 || sill != 2 && getId() > 40 && getId() < 150, true);
	}

	@Override
	protected Component.Anchor createTemplate() {
		return null;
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
	public double computeHeight() {
		return 10 + 10;
	}

	@Override
	protected void buildGuides() {
		// Both handles are added before the size check, so they exist even when the guide parts
		// are skipped.
		addHandle(anchorA);
		addHandle(anchorB);

		// Guide parts are added only when width is at least 20 and depth at least 10.
		if (width < 20 || depth < 10) {
			return;
		}

		// Two parts at offsets 5 and -5, each running from third argument 0 to 1.
		addPart(offsetAnchor(anchor0, 0, 0, 0, 5, 0, 0), offsetAnchor(anchor1, 0, 0, 1, 5, 0, 0));
		addPart(offsetAnchor(anchor0, 0, 0, 0, -5, 0, 0), offsetAnchor(anchor1, 0, 0, 1, -5, 0, 0));

		// Cross parts inset by 10 from each side, each spanning offsets -5 to 5, then a middle
		// part from 10 to -10.
		addPart(offsetAnchor(anchor0, 10, 0, 0, -5, 0, 0), offsetAnchor(anchor1, 10, 0, 0, 5, 0, 0));
		addPart(offsetAnchor(anchor0, -10, 0, 1, -5, 0, 0), offsetAnchor(anchor1, -10, 0, 1, 5, 0, 0));

		addPart(offsetAnchor(anchor0, 10, 0, 0, 0, 0, 0), offsetAnchor(anchor1, -10, 0, 1, 0, 0, 0));
	}
}
