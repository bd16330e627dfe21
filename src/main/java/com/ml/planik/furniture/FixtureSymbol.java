/*
 * Fixture symbol with width 25–55 and height 26–45. applyLayout runs two passes over the shared
 * renderer.wallMesh. The first adds handle and basin paths at positions near both ends of the
 * length, then builds and resets. The second points the mesh at baseStack's first target, turns on
 * closed loops, and adds single-point paths and leg outlines before building again. rebuild
 * composes the 2D symbol from parts and handles on the scratch anchors, in three groups separated
 * by addCore calls.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;
import com.ml.planik.view.render.WallMesh.WallPath;

class FixtureSymbol extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor(), anchor1 = new Anchor(), anchor2 = new Anchor();
	FixtureSymbol(int id) {
		super(id);
	}

	@Override
	protected double getMinWidth() {
		return 25;
	}

	@Override
	protected double getMaxWidth() {
		return 55;
	}

	@Override
	protected double getMinHeight() {
		return 26;
	}

	@Override
	protected double getMaxHeight() {
		return 45;
	}

	@Override
	public double computeTop() {
		return 100;
	}

	@Override
	public double computeBottom() {
		return 37;
	}

	@Override
	public double computeHeight() {
		return 15 + 15;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack stack, double length) {
		stack.setFootprint(renderer.wallMesh);
		double hw = width / 2;
		double hh = height / 2;
		// For example, height 30 gives radius 12. Later paths widen it by 3, 4 or 5.
		double radius = height * 0.4;
		WallMesh mesh = renderer.wallMesh;
		// Paths are positioned from -hl to hl. With length 100, the first pass places them at -50,
		// -49.75 and -49.5, then 40, 41, 49.5, 49.75 and 50.
		double hl = length / 2;

		drawHandle(hw, hh, 2, 1.5, radius, mesh.addPath(-hl, 0, 10));

		drawBasin(hw - 1, hh - 1, 2, 1, radius, mesh.addPath(-hl + 0.25, 10, 10));

		drawBasin(hw, hh, 4, 3, radius, mesh.addPath(-hl + 0.5, 10, 10));

		drawBasin(hw, hh, 4, 3, radius + 3, mesh.addPath(hl - 10, 10, 10));

		drawBasin(hw, hh, 4, 9, radius + 3, mesh.addPath(hl - 9, 10, 10));

		drawBasin(hw, hh, 4, 9, radius + 4, mesh.addPath(hl - 0.5, 10, 10));

		drawBasin(hw - 1, hh - 1, 2, 7, radius + 4, mesh.addPath(hl - 0.25, 10, 10));

		drawHandle(hw, hh, 2, 4.5, radius + 4, mesh.addPath(hl, 10, 10));

		mesh.build(stack.duplicate());
		// Reset is called after the first build and before the target and loop mode are changed
		// for the second pass.
		mesh.reset();

		// second pass draws closed outlines into another target
		((RenderContext.DrawState)renderer.wallMesh).setTarget(renderer.baseStack.getTarget(0));
		mesh.setClosedLoop(true);
		// Legs use x0 minus 3.5, 5 and 6, i.e. hw − 2, hw − 3.5 and hw − 4.5; for example, width
		// 40 gives 18, 16.5 and 15.5.
		double x0 = hw + 1.5;

		// A one-point path at (0, hh/2) is added before the legs and another after them, at -hl
		// and -hl + 6.
		WallPath path = mesh.addPath(-hl, 10, 10);
		path.addPoint(0, hh / 2, null);

		drawLeg(x0 - 3.5, hh, 0.5, radius + 5, renderer.wallMesh.addPath(-hl + 6, 10, 10));

		drawLeg(x0 - 3.5, hh, 0.5, radius + 5, renderer.wallMesh.addPath(-hl + 12, 10, 10));

		// This leg shares position -hl + 12 with the previous one but is narrower and lower (hh −
		// 2).
		drawLeg(x0 - 5, hh - 2, 0.5, radius + 5, renderer.wallMesh.addPath(-hl + 12, 10, 10));

		drawLeg(x0 - 5, hh - 2, 0.5, radius + 5, renderer.wallMesh.addPath(-hl + 8, 10, 10));

		drawLeg(x0 - 6, hh - 3, 0.5, radius + 5, renderer.wallMesh.addPath(-hl + 7, 10, 10));

		path = renderer.wallMesh.addPath(-hl + 6, 10, 10);
		path.addPoint(0, hh / 2, null);

		renderer.wallMesh.build(stack.duplicate());
	}

	/**
	 * Traces the top edge at hh − size and the sides at ±hw down to -hh + h0. The two long
	 * addPoint calls, each with three coordinate pairs and 0.25, join the lower corners through
	 * (-5, -hh), (0, -hh) and (5, -hh) before closeLoop.
	 */
	private void drawLeg(double hw, double hh, double size, double h0, WallPath path) {
		path.addPoint(hw, hh - size, null);
		path.addPoint(-hw, hh - size, null);
		path.addPoint(-hw, -hh + h0, null);
		path.addPoint(-hw + 4, -hh + h0, -5, -hh, 0, -hh, 0.25, null);
		path.addPoint(5, -hh, hw - 4, -hh + h0, hw, -hh + h0, 0.25, null);
		path.closeLoop();
	}

	/**
	 * Goes up the right side, across the top and down the left, then back up the left and across
	 * the top again, so the top edge is visited twice before closeLoop.
	 */
	private void drawHandle(double hw, double hh, double h0, double h1, double radius, WallPath path) {
		path.addPoint(hw - h0, -hh + radius + h0, null);
		path.addPoint(hw - h0, hh - h1, null);
		path.addPoint(-hw + h0, hh - h1, null);
		path.addPoint(-hw + h0, -hh + radius + h0, null);
		path.addPoint(-hw + h0, hh - h1, null);
		path.addPoint(hw - h0, hh - h1, null);
		path.closeLoop();
	}

	/**
	 * r is a fifth of h0, so h0 = 4 gives 0.8. Example with hw 20, hh 15, h0 4, h1 3 and r0 12:
	 * bottom = -3. The outer rim spans x ±20 and y -3 to 15; the inner rim spans x ±16 with its
	 * top at 12.
	 */
	private void drawBasin(double hw, double hh, double h0, double h1, double r0, WallPath path) {
		final double r = h0 * 0.2;
		final double bottom = -hh + r0;

		// outer rim
		path.addPoint(hw - r, bottom, null);
		path.addPoint(hw, bottom, null);
		path.addPoint(hw, bottom + 1, null);
		path.addPoint(hw, hh - 1, null);
		path.addPoint(hw, hh, null);
		path.addPoint(hw - 1, hh, null);
		path.addPoint(-hw + 1, hh, null);
		path.addPoint(-hw, hh, null);
		path.addPoint(-hw, hh - 1, null);
		path.addPoint(-hw, bottom + 1, null);
		path.addPoint(-hw, bottom, null);
		path.addPoint(-hw + r, bottom, null);

		// inner rim
		path.addPoint(-hw + h0 - r, bottom, null);
		path.addPoint(-hw + h0, bottom, null);
		path.addPoint(-hw + h0, bottom + 1, null);
		path.addPoint(-hw + h0, hh - h1 - 1, null);
		path.addPoint(-hw + h0, hh - h1, null);
		path.addPoint(-hw + h0 + 1, hh - h1, null);
		path.addPoint(hw - h0 - 1, hh - h1, null);
		path.addPoint(hw - h0, hh - h1, null);
		path.addPoint(hw - h0, hh - h1 - 1, null);
		path.addPoint(hw - h0, bottom + 1, null);
		path.addPoint(hw - h0, bottom, null);
		path.addPoint(hw - h0 + r, bottom, null);
		path.closeLoop();
	}

	@Override
	protected void rebuild() {
		// This first group (up to the first addCore) is repeated call for call after it.
		addPart(offsetAnchor(anchor0, 0, 0, 0, 0, 0, 1), true);

		addHandle(offsetAnchor(anchor0, 0, 0, 0, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 4, 0, 0, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 4, 0, 0, 3, 0, 0.4));

		// These two three-anchor parts mirror each other: offsets 8 and -5 at third argument 0 and
		// 0.5 against 5 and -8 at 0.5 and 1.
		addPart(offsetAnchor(anchor0, 8, 0, 0, 3, 0, 0.4), offsetAnchor(anchor1, -5, 0, 0.5, 0, 0, 0), offsetAnchor(anchor2, 0, 0, 0.5, 0, 0, 0));
		addPart(offsetAnchor(anchor0, 5, 0, 0.5, 0, 0, 0), offsetAnchor(anchor1, -8, 0, 1, 3, 0, 0.4), offsetAnchor(anchor2, -4, 0, 1, 3, 0, 0.4));

		addHandle(offsetAnchor(anchor0, -4, 0, 1, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 0, 0, 1, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 0, 0, 1, 0, 0, 1));

		addCore();
		addPart(offsetAnchor(anchor0, 0, 0, 0, 0, 0, 1));

		addHandle(offsetAnchor(anchor0, 0, 0, 0, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 4, 0, 0, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 4, 0, 0, 3, 0, 0.4));

		addPart(offsetAnchor(anchor0, 8, 0, 0, 3, 0, 0.4), offsetAnchor(anchor1, -5, 0, 0.5, 0, 0, 0), offsetAnchor(anchor2, 0, 0, 0.5, 0, 0, 0));
		addPart(offsetAnchor(anchor0, 5, 0, 0.5, 0, 0, 0), offsetAnchor(anchor1, -8, 0, 1, 3, 0, 0.4), offsetAnchor(anchor2, -4, 0, 1, 3, 0, 0.4));

		addHandle(offsetAnchor(anchor0, -4, 0, 1, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 0, 0, 1, 0, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 0, 0, 1, 0, 0, 1));

		addCore();
		// The third group differs: it uses -9 offsets for its lower handles, and its later parts
		// are shifted to 5 and 10 with a 2 offset at the 0.5 anchors.
		addPart(offsetAnchor(anchor0, 4, 0, 0, 3, 0, 0.4));
		addHandle(offsetAnchor(anchor0, 4, 0, 0, -9, 0, 1));
		addHandle(offsetAnchor(anchor0, -4, 0, 1, -9, 0, 1));
		addHandle(offsetAnchor(anchor0, -4, 0, 1, 3, 0, 0.4));

		addPart(offsetAnchor(anchor0, 4, 0, 0, 5, 0, 0.4));
		addPart(offsetAnchor(anchor0, 10, 0, 0, 5, 0, 0.4), offsetAnchor(anchor1, -3, 0, 0.5, 2, 0, 0), offsetAnchor(anchor2, 0, 0, 0.5, 2, 0, 0));
		addPart(offsetAnchor(anchor0, 3, 0, 0.5, 2, 0, 0), offsetAnchor(anchor1, -10, 0, 1, 5, 0, 0.4), offsetAnchor(anchor2, -4, 0, 1, 5, 0, 0.4));

	}
}
