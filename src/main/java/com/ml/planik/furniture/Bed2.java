/*
 * Defines a bed shape drawn as a plan symbol in rebuild and as meshes in applyLayout. applyLayout
 * first builds one closed-loop group of outlines in the wall mesh's current fill, then resets the
 * mesh and builds a second group with getColor2(0) as fill. Last, it sizes and places
 * renderer.baseStack. Every outline comes from drawCurve, so each shares its symmetric five-point
 * shape, scaled and shifted per call. setFootprint is called with the wall mesh before the two
 * groups and with baseStack before baseStack is configured.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;
import com.ml.planik.view.render.WallMesh.WallPath;

public class Bed2 extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchorM = new Anchor(), anchorO = new Anchor(), anchorP = new Anchor();
	
	/**
	 * Traces a smoothed outline symmetric about x = 0 from (-w, z + l) up to (-w, x0), over the
	 * peak (0, z - l), and down through (w, x0) to (w, z + l). Here x0 = z - (l - z * p) / 2; for
	 * z = 5, l = 20 and p = 0.5, x0 = 5 - 17.5 / 2 = -3.75.
	 */
	private static void drawCurve(double w, double l, WallPath root, double z, double p) {
		root.moveTo(0, z + l, null);
		root.moveTo(-w, z + l, null);
		double x0 = z - (l - z * p) / 2;
		root.lineTo(-w, x0);
		root.lineTo(0, z - l);
		root.lineTo(w, x0);
		root.lineTo(w, z + l);
		root.setSmoothing(0.333, null);
		root.closeLoop();
	}

	@Override
	public double computeTop() {
		return 43;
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
		return 30;
	}

	@Override
	protected double getMaxWidth() {
		return 80;
	};

	public Bed2(int nameIdx) {
		super(nameIdx);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack edgeModel, double thickness) {
		edgeModel.setFootprint(renderer.wallMesh);
		final WallMesh dr2 = renderer.wallMesh;
		dr2.setClosedLoop(true);
		dr2.addPath(-thickness / 2, 0, 10).moveTo(0, 0, null);
		
		// w and l are halves of the unscaled width and height fields. For width 60, w = 30, so a
		// curve drawn with w * 0.9 spans x from -27 to 27.
		double w = width / 2;
	    double l = height / 2;

	    WallPath root = dr2.addPath(-thickness / 2, 10, 20);
		// The first two outlines have fixed half-widths, 10 and 9, and are centred at z = 5. The
		// next three follow the bed width, and the last is inset by 3 in both directions.
		drawCurve(10, l - 5, root, 5, 0.5);
		root = dr2.addPath(0, 20, 20);
		drawCurve(9, l - 6, root, 5, 0.5);
		root = dr2.addPath(thickness / 2 - 7, 20, 20);
		drawCurve(w * 0.9, l, root, 0, 0.5);
		root = dr2.addPath(thickness / 2 - 2, 20, 20);
		drawCurve(w * 0.9, l, root, 0, 0.5);
		root = dr2.addPath(thickness / 2 - 2, 20, 20);
		drawCurve(w * 0.9 - 3, l - 3, root, 0, 0.5);

		dr2.addPath(thickness / 2 - 2, 0, 10).moveTo(0, 0, null);
		dr2.build(edgeModel.duplicate());
		
		// The second group is built with its own fill color. The cast requires renderer.wallMesh
		// to be a RenderContext.DrawState, or it throws ClassCastException.
		dr2.reset();
		((RenderContext.DrawState) dr2).fillColor(getColor2(0));
	    dr2.setClosedLoop(true);
		dr2.addPath(thickness / 2 - 1.5, 0, 10).moveTo(0, 0, null);

		root = dr2.addPath(thickness / 2 - 1.5, 10, 10);
		// In the second group, z = -8 and p = -0.3. For l = 40, l - 8 = 32 and x0 = -8 - (32 -
		// 2.4) / 2 = -22.8, so the peak sits at -40 and the base at 24.
		drawCurve(w * 0.9, l - 8, root, -8, -0.3);
		root = dr2.addPath(thickness / 2 + 0.5, 10, 20);
		drawCurve(w * 0.9, l - 8, root, -8, -0.3);

		// This single-point path ends the second group before it is built.
		root = dr2.addPath(thickness / 2 - 1.5, 20, 20);
		root.moveTo(0, 0, null);

		dr2.build(edgeModel.duplicate());
		
		edgeModel.setFootprint(renderer.baseStack);
		// baseStack gets the scaled width as its height, length 40 and thickness 14. Its target is
		// a duplicate of the edge model aligned with top 0 and front -38.
		renderer.baseStack.setHeight(getScaledWidth());
		renderer.baseStack.setLength(40);
		renderer.baseStack.setThickness(14);
		renderer.baseStack.setTarget(edgeModel.duplicate().alignTop(0).alignFront(-38));
	}

	@Override
	protected void rebuild() {
		// The rectangle and segment are added with the flag true here, then added again with false
		// after clearLines. The triangles have no flag and appear in both groups.
		addRect(corner01, corner11, makeComponent(anchorM, 0, 0, 1, -15, 0, 1), makeComponent(anchorO, 0, 0, 0, -15, 0, 1), 3.f, true);
		addSegment(makeComponent(anchorM, 5, 0, 0, -15, 0, 1), true);

		addTriangle(makeComponent(anchorM, -5, 0, 0, 0, 0, 0.35), makeComponent(anchorO, 5, 0, 0, 0, 0, 0), makeComponent(anchorP, 0, 0, .5, 0, 0, 0));
		addTriangle(makeComponent(anchorM, -5, 0, 1, 0, 0, 0), makeComponent(anchorO, 5, 0, 1, 0, 0, 0.35), makeComponent(anchorP, -5, 0, 1, -15, 0, 1));

		clearLines();
		addRect(corner01, corner11, makeComponent(anchorM, 0, 0, 1, -15, 0, 1), makeComponent(anchorO, 0, 0, 0, -15, 0, 1), 3.f, false);
		clearLines();
		addSegment(makeComponent(anchorM, 5, 0, 0, -15, 0, 1), false);
		addTriangle(makeComponent(anchorM, -5, 0, 0, 0, 0, 0.35), makeComponent(anchorO, 5, 0, 0, 0, 0, 0), makeComponent(anchorP, 0, 0, .5, 0, 0, 0));
		addTriangle(makeComponent(anchorM, -5, 0, 1, 0, 0, 0), makeComponent(anchorO, 5, 0, 1, 0, 0, 0.35), makeComponent(anchorP, -5, 0, 1, -15, 0, 1));

		// The closing rounded segment, of size 2, is centred across the width at half the
		// headboard offset (-7.5 against -15).
		addRoundedSegment(makeComponent(anchorM, 0, 0, .5, -7.5, 0, 1), 2, false);
	}

	@Override
	protected double getMinHeight() {
		return 40;
	}

	@Override
	protected double getMaxHeight() {
		return 100;
	}
}
