/*
 * Defines a bathtub shape with fixed vertical extents (bottom 0, top 50, height 30) and width and
 * depth limits, drawn two ways. applyLayout adds nested rounded-rectangle paths to the renderer's
 * shared wall mesh, with single-point paths before and after them, and then builds the mesh from a
 * duplicate of the edge model. rebuild lays out the plan symbol from the corner anchors and four
 * scratch anchors: an outer rim patch, an inner basin patch, a rectangle, two links and three
 * rounded segments.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;
import com.ml.planik.view.render.WallMesh.WallPath;

public final class Bathtub2 extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchorM = new Anchor(), anchorO = new Anchor(), anchorP = new Anchor(), anchorQ = new Anchor();

	@Override
	public double computeTop() {
		return 50;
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
		return 80;
	}

	@Override
	protected double getMaxWidth() {
		return 200;
	}

	public Bathtub2(int nameIdx) {
		super(nameIdx);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack edgeModel, double thickness) {
		// w and l are half the scaled width and depth, so each rectangle starting at (-w, -l) is
		// centred on the origin; a scaled width of 160 gives w = 80 and an outer rim from x = -80
		// to 80.
		double w = getScaledWidth() / 2;
		double l = getScaledDepth() / 2;
		final WallMesh dr2 = renderer.wallMesh;
		dr2.addPath(-thickness / 2, 0, 0).moveTo(0, 0, null);
        // The outer rim outline is added twice with the same corner values 10, 20, 20, 10: once at
        // -thickness / 2 and once at +thickness / 2.
        WallPath root = dr2.addPath(-thickness / 2, 0, 10);
        root.addRoundedRect(-w, -l, getScaledWidth(), getScaledDepth(), 10, 20, 20, 10, 0.3);
        root.closeLoop();
        root = dr2.addPath(thickness / 2, 10, 0);
        root.addRoundedRect(-w, -l, getScaledWidth(), getScaledDepth(), 10, 20, 20, 10, 0.3);
        root.closeLoop();
        root = dr2.addPath(thickness / 2, 0, 0);
        root.addRoundedRect(-w + 15, -l + 5, getScaledWidth() - 25, getScaledDepth() - 10, 5, 15, 15, 5, 0.3);
        root.closeLoop();
        root = dr2.addPath(-thickness / 2 + 10, 0, 0);
        root.addRoundedRect(-w + 20, -l + 7, getScaledWidth() - 50, getScaledDepth() - 14, 5, 15, 15, 5, 0.3);
        root.closeLoop();
        root = dr2.addPath(-thickness / 2 + 10, 0, 0);
        root.addRoundedRect(-w + 25, -l + 15, getScaledWidth() - 60, getScaledDepth() - 30, 0, 5, 5, 0, 0.5);
        root.closeLoop();
        dr2.addPath(-thickness / 2 + 10, 0, 0).moveTo(0, 0, null);
		dr2.build(edgeModel.duplicate());
	}

	@Override
	public boolean isSymmetric() {
		return true;
	}

	@Override
	protected void rebuild() {
		// outer rim
		addPatch(corner01, 10, corner11, 20, corner10, 20, corner00, 10, true);
		// The rim patch is added once with the flag true and once with false, and clearLines runs
		// before the basin is added.
		addPatch(corner01, 10, corner11, 20, corner10, 20, corner00, 10, false);
		clearLines();
		// inner basin
		addPatch(makeComponent(anchorM, 15, 0, 0, -5, 0, 1), 5,
		 		makeComponent(anchorO, -10, 0, 1, -5, 0, 1), 15,
		 		makeComponent(anchorP, -10, 0, 1, 5, 0, 0), 15,
		 		makeComponent(anchorQ, 15, 0, 0, 5, 0, 0), 5, false);

		// The rectangle's four corners take their offsets from the same four scratch anchors as
		// the basin, at offsets 6 and 25 and ±1.5.
		addRect(makeComponent(anchorM, 6, 0, 0, 1.5, 0, 0.5), 
		 		makeComponent(anchorO, 25, 0, 0, 1.5, 0, 0.5),
		 		makeComponent(anchorP, 25, 0, 0, -1.5, 0, 0.5),
		 		makeComponent(anchorQ, 6, 0, 0, -1.5, 0, 0.5), 
		 		0, false);
		clearLines();

		// The two links mirror each other: offsets -10 and 1.5 here, and 10 and -1.5 on the next
		// line.
		addLink(makeComponent(anchorM, 15, 0, 0, -10, 0, 1), makeComponent(anchorO, 15, 0, 0, 1.5, 0, 0.5));
		addLink(makeComponent(anchorM, 15, 0, 0, 10, 0, 0), makeComponent(anchorO, 15, 0, 0, -1.5, 0, 0.5));
		
		// Two rounded segments of size 2.5 sit at ±7 about the centre line, and a third of size 3
		// sits on the centre line at offset 35.
		addRoundedSegment(makeComponent(anchorM, 10, 0, 0, 7, 0, 0.5), 2.5, false);
		addRoundedSegment(makeComponent(anchorM, 10, 0, 0, -7, 0, 0.5), 2.5, false);
		addRoundedSegment(makeComponent(anchorM, 35, 0, 0, 0, 0, 0.5), 3, false);
	}

	@Override
	protected double getMinHeight() {
		return 60;
	}

	@Override
	protected double getMaxHeight() {
		return 110;
	}
}
