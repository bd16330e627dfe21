package com.ml.planik.furniture;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.dxf.Polyline;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import de.lighti.clipper.Path;

/**
 * A spiral staircase: on the plan the round outline, the centre post and one line per tread; in
 * 3D wedge treads climbing round the post, and a hole of its outline in the ceiling above.
 */
public class CircleStairs extends Shape implements Fixture {

	/** Treads in one full turn. */
	private static final int STEPS = 16;
	/** Largest rise of one tread. */
	private static final double RISE = 20;
	private static final double POST = 10;
	private static final double TREAD = 4;

	public CircleStairs(int id) {
		super(id);
	}

	@Override
	public double computeTop() {
		return 250;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 250;
	}

	@Override
	protected double getMinWidth() {
		return 60;
	}

	@Override
	protected double getMinHeight() {
		return 60;
	}

	@Override
	public boolean isSymmetric() {
		return true;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		// centre post
		renderer.edgeRenderer.setSegments(12);
		renderer.edgeRenderer.setHalfWidth(POST / 2);
		renderer.edgeRenderer.setHalfHeight(POST / 2);
		renderer.edgeRenderer.setDepth(height);
		renderer.edgeRenderer.drawTo(matrix.duplicate());

		// Treads: as many as the height needs at RISE each, turning 360/STEPS degrees apiece.
		int count = Math.max(1, (int) Math.ceil(height / RISE));
		double rise = height / count;
		double radius = Math.min(getMarginX(), getMarginY()) / 2;
		double depth = 2 * Math.PI * radius / STEPS;
		renderer.baseStack.setSizeX(radius);
		renderer.baseStack.setSizeZ(depth);
		renderer.baseStack.setSizeY(TREAD);
		for (int i = 1; i <= count; i++) {
			renderer.baseStack.render(matrix.duplicate().rotateY(i * 360.0 / STEPS, 0, 0)
					.translate(radius / 2, -height / 2 + i * rise - TREAD / 2, 0));
		}
	}

	@Override
	protected void rebuild() {
		Anchor top = setSidePoints(pointA, 0, 0, 0.5, 0, 0, 1);
		Anchor bottom = setSidePoints(pointB, 0, 0, 0.5, 0, 0, 0);
		Anchor right = setSidePoints(pointC, 0, 0, 1, 0, 0, 0.5);
		Anchor left = setSidePoints(pointD, 0, 0, 0, 0, 0, 0.5);
		setUnfilledSymbol(top);
		addSymbolArc(top, corner11, right);
		addSymbolArc(right, corner10, bottom);
		addSymbolArc(bottom, corner00, left);
		addSymbolArc(left, corner01, top);
		commitSymbol();

		// one tread edge from the post to the rim per step; the post is drawn last, over them
		double post = POST / Math.min(getMarginX(), getMarginY());
		for (int i = 0; i < STEPS; i++) {
			double phi = Math.PI * 2 * i / STEPS;
			double cx = Math.cos(phi) / 2, cy = Math.sin(phi) / 2;
			setUnfilledSymbol(setSidePoints(pointA, 0, 0, 0.5 + cx * post, 0, 0, 0.5 + cy * post));
			lineSymbolTo(setSidePoints(pointB, 0, 0, 0.5 + cx, 0, 0, 0.5 + cy));
			commitSymbol();
		}
		addShapeSide(setSidePoints(pointA, 0, 0, 0.5, 0, 0, 0.5), POST / 2, true);
	}

	@Override
	public Placement getAction() {
		return Placement.CEILING;
	}

	@Override
	public Polyline getPolyline() {
		return null;
	}

	/** None, as Stairs: the stairs open the ceiling above them (their ring), not their own floor. */
	@Override
	public Path getPolygon() {
		return null;
	}

	private final CachedLayer ring = new CachedLayer(DrawLayer.SYMBOLS) {
		@Override
		protected void buildPath(Path result) {
			final int cnt = 32;
			for (int v = 0; v < cnt; v++) {
				double phi = Math.PI * 2 * v / cnt;
				setSidePoints(pointA, 0.0, 0.0, 0.5 * (1 + Math.cos(phi)), 0.0, 0.0, 0.5 * (1 + Math.sin(phi)));
				Position p = pointA.computePoint();
				result.add(PolygonUtil.toPointWithFlags(p.x, p.y, getId(), 0));
			}
			// Links the last point back to the first, closing the ring.
			LinkGraph.linkCyclic(result);
		}
	};

	@Override
	public CachedLayer getCachedLayer() {
		return ring;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		ring.invalidate();
	}

	@Override
	public boolean hasVolume() {
		return true;
	}
}
