/*
 * Draws a table as a stack of rounded profiles in RenderContext.wallMesh, and its plan symbol from
 * panels and edges on named anchors. drawCabinetTop appends one closed outline to a path.
 * applyLayout adds the paths in order, and a single build call then turns them into the mesh.
 * Width is bounded to 30 through 150 and height to 25 through 65, and the vertical extents are
 * fixed.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;

/**
 * A table.
 */
public final class TableFigure extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseFrame = new Anchor(), sideFrame = new Anchor(), topFrame = new Anchor(), endFrame = new Anchor();
	public TableFigure(int shapeId) {
		super(shapeId);
	}

	@Override
	protected double getMinWidth() {
		return 30;
	}

	@Override
	protected double getMaxWidth() {
		return 60 * 2.5;
	}

	@Override
	public double computeBottom() {
		return 60 * 1.2;
	}

	@Override
	public double computeTop() {
		return 86;
	}

	@Override
	public double computeHeight() {
		return 10;
	}

	/**
	 * The outline runs from (0, top - depth) right to width, up to top, over a rounded cap and
	 * down to (-width, top - depth), and closeLoop joins it back to the start; with width 50,
	 * depth 20 and top 0 the base sits at -20 and the cap peaks at 20.
	 */
	private void drawCabinetTop(WallMesh.WallPath wallPath, double width,
			double depth, double top) {
		wallPath.addPoint(0, top - depth, null);
		wallPath.addPoint(width, top - depth, null);
		wallPath.addPoint(width, top, null);
		
		// Both curves use tension 0.25 and meet at (0, top + depth), with control points mirrored
		// in x, so the cap is symmetric.
		wallPath.addCurve(width, top + depth * 0.6, width / 2, top + depth, 0, top + depth, 0.25, null);
		wallPath.addCurve(-width / 2, top + depth, -width, top + depth * 0.6, -width, top, 0.25, null);
		
		wallPath.addPoint(-width, top - depth, null);
		
		wallPath.closeLoop();
	}
	
	@Override
	public void applyLayout(RenderContext r, MatrixStack s, double height) {
		s.setFootprint(r.wallMesh);

		// Single-point paths at -height / 2 and -height / 2 + 4 open and close the sequence of
		// profiles.
		r.wallMesh.addPath(-height / 2, 0, 0).addPoint(0, 0, null);
		
		// Each profile is sized from the figure: with width 100 and height 40 this one has
		// half-width 45, depth 17.5 and top -2.5, at path position -20.
		drawCabinetTop(r.wallMesh.addPath(-height / 2, 0, 0), width / 2 - 5, height / 2 - 2.5, -2.5);

		drawCabinetTop(r.wallMesh.addPath(-3, 0, 0), width / 2, height / 2, 0);
		
		// Two profiles share position height / 2: one full size, then one shrunk by 5 with top 3.
		drawCabinetTop(r.wallMesh.addPath(height / 2, 0, 0), width / 2, height / 2, 0);
		drawCabinetTop(r.wallMesh.addPath(height / 2, 0, 0), width / 2 - 5, height / 2 - 5, 3);
		drawCabinetTop(r.wallMesh.addPath(-height / 2 + 5, 0, 0), width / 2 - 5, height / 2 - 5, 3);

		drawCabinetTop(r.wallMesh.addPath(-height / 2 + 4, 0, 0), width / 2 - 6, height / 2 - 6, 4);
		r.wallMesh.addPath(-height / 2 + 4, 0, 0).addPoint(0, 0, null);

		// Geometry is made only by this build call, after every path has been added.
		r.wallMesh.build(s.duplicate());
	}
	
	@Override
	protected double getMinHeight() {
		return 25;
	}

	@Override
	protected double getMaxHeight() {
		return 65;
	}

	@Override
	protected void rebuild() {
		// Two identical groups are added with the true and false flags, each closed by
		// finishFrame.
		addPanel(anchor(baseFrame, 0, 0, 0.5, 0, 0, 1), true);

		addPanel(anchor(baseFrame, 0, 0, 0.75, 0, 0, 1), anchor(sideFrame, 0, 0, 1, 0, 0, 0.8), anchor(topFrame, 0, 0, 1, 0, 0, 0.5));
		addEdge(corner10);
		addEdge(corner00);
		addEdge(anchor(baseFrame, 0, 0, 0, 0, 0, 0.5));
		addPanel(anchor(baseFrame, 0, 0, 0, 0, 0, 0.8), anchor(sideFrame, 0, 0, 0.25, 0, 0, 1), anchor(topFrame, 0, 0, 0.5, 0, 0, 1));
		finishFrame();

		addPanel(anchor(baseFrame, 0, 0, 0.5, 0, 0, 1), false);
		addPanel(anchor(baseFrame, 0, 0, 0.75, 0, 0, 1), anchor(sideFrame, 0, 0, 1, 0, 0, 0.8), anchor(topFrame, 0, 0, 1, 0, 0, 0.5));
		addEdge(corner10);
		addEdge(corner00);
		addEdge(anchor(baseFrame, 0, 0, 0, 0, 0, 0.5));
		addPanel(anchor(baseFrame, 0, 0, 0, 0, 0, 0.8), anchor(sideFrame, 0, 0, 0.25, 0, 0, 1), anchor(topFrame, 0, 0, 0.5, 0, 0, 1));
		finishFrame();

		// A quad centred on fraction 0.5 with x offsets of plus and minus 1.5, closed on its own.
		addPanel(anchor(baseFrame, -1.5, 0, 0.5, 5, 0, 0.4), anchor(sideFrame, 1.5, 0, 0.5, 5, 0, 0.4), anchor(topFrame, 1.5, 0, 0.5, 6, 0, 0), anchor(endFrame, -1.5, 0, 0.5, 6, 0, 0), 0, false);
		finishFrame();

		// Two panels placed at plus and minus 10 from the centre, both with the value 2.5.
		addPanel(anchor(baseFrame, -10, 0, 0.5, 1, 0, 0.2), 2.5, false);
		addPanel(anchor(baseFrame, 10, 0, 0.5, 1, 0, 0.2), 2.5, false);

		// The two side groups mirror each other: offsets of plus and minus 5 and fractions 0.7 and
		// 0.3 swap between them.
		addPanel(anchor(baseFrame, 0, 0, 0.5, -3.5, 0, 1), false);
		addPanel(anchor(baseFrame, 0, 0, 0.7, -3.5, 0, 1), anchor(sideFrame, -5, 0, 1, 0, 0, 0.75), anchor(topFrame, -5, 0, 1, 0, 0, 0.6));
		addPanel(anchor(baseFrame, -5, 0, 1, 0, 0, 0.4), anchor(sideFrame, 0, 0, 0.7, 0, 0, 0.35), anchor(topFrame, 1.5, 0, 0.5, 0, 0, 0.35));

		addPanel(anchor(baseFrame, 0, 0, 0.5, -3.5, 0, 1), false);
		addPanel(anchor(baseFrame, 0, 0, 0.3, -3.5, 0, 1), anchor(sideFrame, 5, 0, 0, 0, 0, 0.75), anchor(topFrame, 5, 0, 0, 0, 0, 0.6));
		addPanel(anchor(baseFrame, 5, 0, 0, 0, 0, 0.4), anchor(sideFrame, 0, 0, 0.3, 0, 0, 0.35), anchor(topFrame, -1.5, 0, 0.5, 0, 0, 0.35));
	}
}
