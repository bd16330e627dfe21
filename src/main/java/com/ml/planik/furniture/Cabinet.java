/*
 * Describes a resizable cabinet whose top is built from two slabs and whose legs depend on two
 * values read from coords2. computeTop and computeBottom fix its vertical span at 0 to 85, and
 * width and height may range from 50 to 1000. setHandle keeps handle offsets 5 units inside the
 * shape before delegating. applyLayout draws the 3D form and rebuild the plan outline, both from
 * the same two coords2 values.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.OpeningView;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * A simple cabinet with a top surface and legs.
 */
public class Cabinet extends ScalableShape {

	/** Scratch anchors of the symbol. */
	final Anchor pivot = new Anchor();

	public Cabinet(int id) {
		super(id, true);
	}

	@Override
	public double computeTop() {
		return 85;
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
		return 50;
	}

	@Override
	protected double getMinHeight() {
		return 50;
	}

	@Override
	protected double getMaxWidth() {
		return 1000;
	}

	@Override
	protected double getMaxHeight() {
		return 1000;
	}

	@Override
	public void reset() {
		setMirrorX(!isMirrorX());
		rotateBy(0);
		mirror();
	}

	@Override
	protected void setHandle(int index, double dx, double dy) {
		// Clamps both offsets to 5 units inside the current width and height. The upper bound is
		// applied last, so it wins when the size is under 10: width 8 turns dx 2 into 5 and then
		// into 3.
		if (dx < 5)
			dx = 5;
		if (dx > width - 5)
			dx = width - 5;
		if (dy < 5)
			dy = 5;
		if (dy > height - 5)
			dy = height - 5;
		super.setHandle(index, dx, dy);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		// a is the width of the second slab and h2 the depth of the first; rebuild reads the same
		// two values.
		double a = coords2.getValueAt(0);
		double h2 = coords2.getValueAt(1);
		// top
		renderer.baseStack.setSizeX(getCurrentWidth());
		renderer.baseStack.setSizeY(2);
		renderer.baseStack.setSizeZ(h2);
		renderer.baseStack.render(matrix.duplicate().alignFront(0).alignBottom(0));
		// The second slab fills the depth the first leaves: depth 60 with h2 20 gives a2 40, and
		// the two slabs together cover an L-shaped footprint.
		double a2 = getCurrentDepth() - h2;
		renderer.baseStack.setSizeX(a);
		renderer.baseStack.setSizeZ(a2);
		renderer.baseStack.render(matrix.duplicate().alignFront(0).alignTop(0).alignLeft(0));

		// legs
		((RenderContext.DrawState) renderer.baseStack).setFlag(false, 4);
		// Three legs are always drawn. A fourth is added only when a exceeds 20 and a fifth only
		// when a2 does, so a 40 and a2 40 give five legs, while a 40 and a2 15 give four.
		renderer.baseStack.setSizeX(5);
		renderer.baseStack.setSizeZ(5);
		renderer.baseStack.setSizeY(height - 2f);
		renderer.baseStack.render(matrix.duplicate().alignFront(2).alignBottom(4).alignLeft(4));
		renderer.baseStack.render(matrix.duplicate().alignFront(2).alignBottom(4).alignRight(4));
		renderer.baseStack.render(matrix.duplicate().alignFront(2).alignTop(4).alignLeft(4));
		if (a > 20) {
			// alignRight uses the width minus a plus 4, which puts this leg 4 units inside the
			// right edge of the narrower slab.
			renderer.baseStack.render(matrix.duplicate().alignFront(2).alignTop(4).alignRight(getCurrentWidth() - a + 4));
		}
		if (a2 > 20) {
			renderer.baseStack.render(matrix.duplicate().alignFront(2).alignTop(a2 + 4).alignRight(4));
		}
	}

	@Override
	public OpeningView[] drawOverlay(Handle current) {
		// The two labels always get opposite mirror flags, so toggling isMirrorX flips both.
		return new OpeningView[] { new ValueLabels(connectors.get(1), isMirrorX(), 0),
				new ValueLabels(connectors.get(2), !isMirrorX(), 1) };
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void rebuild() {
		double a = coords2.getValueAt(0);
		double h2 = coords2.getValueAt(1);
		// Both faces trace the same six-point outline and differ only in the boolean passed to
		// beginFace; the last three points come from the shared scratch pivot with arguments built
		// from a and h2.
		beginFace(corner01, true, 0);
		addEdge(corner00);
		addEdge(corner10);
		addEdge(createAnchor(pivot, 0, 0, 1, h2, 0, 0));
		addEdge(createAnchor(pivot, a, 0, 0, h2, 0, 0));
		addEdge(createAnchor(pivot, a, 0, 0, 0, 0, 1));
		endFace();

		beginFace(corner01, false, 0);
		addEdge(corner00);
		addEdge(corner10);
		addEdge(createAnchor(pivot, 0, 0, 1, h2, 0, 0));
		addEdge(createAnchor(pivot, a, 0, 0, h2, 0, 0));
		addEdge(createAnchor(pivot, a, 0, 0, 0, 0, 1));
		endFace();
	}
}
