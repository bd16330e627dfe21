/*
 * Draws a door model and its plan symbol, switching at a width of 80 between one leaf and two half
 * leaves. applyLayout renders a frame box and then 5-thick leaves through RenderContext.baseStack.
 * It calls drawHinge right after each leaf, so the hinge reads that leaf's span. rebuild outlines
 * the frame and marks the leaves in plan with the same narrow test.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * A door model.
 */
public final class DoorFigure extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor baseFrame = new Anchor(), sideFrame = new Anchor();

	public DoorFigure(int shapeId) {
		super(shapeId);
	}

	/** Whether it is a single or double door. */
	private boolean isNarrow() {
		// Below 80 the door has one leaf; from 80 up it has two, each width / 2 - 1 wide.
		return width < 80;
	}
	
	@Override
	protected double getMinWidth() {
		return 40;
	}

	@Override
	protected double getMaxWidth() {
		// Width and height are both bounded to 40 through 120 * 2.54, which is 304.8.
		return 120 * 2.54;
	}

	@Override
	public boolean canMirrorX() {
		return true;
	}

	@Override
	public void applyLayout(RenderContext r, MatrixStack s, double height) {
		r.baseStack.setSizeX(getWidth());
		// The frame box stops 5.5 short of the full height; the setSizeZ(5) after it gives every
		// leaf a thickness of 5.
		r.baseStack.setSizeZ(getHeight() - 5.5);
		r.baseStack.setSizeY(height);
		r.baseStack.render(s.duplicate().alignBottom(0));
		r.baseStack.setSizeZ(5);
		
		if (isNarrow()) {
			// A single leaf under 120 is one panel; taller ones split height - 5 into 65 and 35
			// percent, each 0.5 shorter, so height 205 gives 129.5 at the front and 69.5 at the
			// back, each with its own hinge.
			if (height < 120) {
				r.baseStack.setSizeY(height - 5);
				r.baseStack.render(s.duplicate().alignFront(0).alignTop(0));
				drawHinge(r, s, true);
			} else {
				r.baseStack.setSizeY((height - 5) * 0.65 - 0.5);
				r.baseStack.render(s.duplicate().alignFront(0).alignTop(0));
				drawHinge(r, s, true);

				r.baseStack.setSizeY((height - 5) * 0.35 - 0.5);
				r.baseStack.render(s.duplicate().alignBack(5).alignTop(0));
				drawHinge(r, s, true);
			}
		} else {
			// Both half leaves share one size; left = true places the hinge parts with alignRight,
			// false with alignLeft, so the pair is mirrored.
			r.baseStack.setSizeX((getWidth()) / 2 - 1);
			r.baseStack.setSizeY(height - 5);
			r.baseStack.render(s.duplicate().alignLeft(0).alignFront(0).alignTop(0));
			drawHinge(r, s, true);
			r.baseStack.render(s.duplicate().alignRight(0).alignFront(0).alignTop(0));
			drawHinge(r, s, false);
		}
	}

	private static void drawHinge(RenderContext r, MatrixStack s, boolean left) {
		// The rod starts 10 from the front, so trimming 20 leaves 10 clear at each end of the
		// leaf.
		double floatingHeight = r.baseStack.getSpanY() - 10 - 10;
		
		// The matrix frame and baseStack are saved here and restored at the end, so the grey fill
		// and cleared flags on baseStack do not carry into the next leaf.
		s.pushBox(r.baseStack);
		r.baseStack.push();
		((RenderContext.DrawState) r.edgeRenderer).fillColor(0xaaaaaa);
		((RenderContext.DrawState) r.baseStack).fillColor(0xaaaaaa);
		
		// The rod is a 7-segment 1x1 edge shape, 5 below the top.
		r.edgeRenderer.setSegments(7);
		r.edgeRenderer.setSizeX(1);
		r.edgeRenderer.setSizeY(1);
		r.edgeRenderer.setSizeZ(floatingHeight);
		
		s.setFootprint(r.edgeRenderer);
		MatrixStack array = s.duplicate().alignFront(10).alignTop(-5);
		r.edgeRenderer.render(left ? array.alignRight(5) : array.alignLeft(5));

		r.baseStack.setSizeX(1);
		r.baseStack.setSizeY(1);
		r.baseStack.setSizeZ(4);
		s.setFootprint(r.baseStack);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 0);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 1);

		// Two 1x1x4 knuckles sit 15 from the front and back, 5.5 in from the chosen side.
		array = s.duplicate().alignFront(15).alignTop(-4);
		r.baseStack.render(left ? array.alignRight(5.5) : array.alignLeft(5.5));

		array = s.duplicate().alignBack(15).alignTop(-4);
		r.baseStack.render(left ? array.alignRight(5.5) : array.alignLeft(5.5));
		
		r.baseStack.pop();
		s.pop();
	}

	@Override
	protected double getMinHeight() {
		return 40;
	}

	@Override
	protected double getMaxHeight() {
		return 120 * 2.54;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeTop() {
		return 70 + 100;
	}

	@Override
	public double computeHeight() {
		return 30;
	}

	@Override
	protected void rebuild() {
		// The outline is added twice, with the true and false flag, and closed by finishFrame
		// before the symbol lines.
		addPanel(corner01, 2, corner11, 2, corner10, 0, corner00, 0, true);
		addPanel(corner01, 2, corner11, 2, corner10, 0, corner00, 0, false);
		finishFrame();
		
		addPanel(anchor(baseFrame, 0, 0, 0, -6, 0, 1), anchor(sideFrame, 0, 0, 1, -6, 0, 1));

		// The same narrow test as applyLayout picks one marker at fraction 1, or a centre line at
		// fraction 0.5 with markers on both sides whose offsets of 4 and 8 are mirrored by sign.
		if (isNarrow()) {
			addPanel(anchor(baseFrame, -4, 0, 1, 0, 0, 1), false);
			addEdge(anchor(baseFrame, -4, 0, 1, 4, 0, 1));
			addEdge(anchor(baseFrame, -8, 0, 1, 4, 0, 1));
		} else {
			addPanel(anchor(baseFrame, 0, 0, 0.5, 0, 0, 1), anchor(sideFrame, 0, 0, 0.5, -6, 0, 1));
			addPanel(anchor(baseFrame, 4, 0, 0.5, 0, 0, 1), false);
			addEdge(anchor(baseFrame, 4, 0, 0.5, 4, 0, 1));
			addEdge(anchor(baseFrame, 8, 0, 0.5, 4, 0, 1));
			addPanel(anchor(baseFrame, -4, 0, 0.5, 0, 0, 1), false);
			addEdge(anchor(baseFrame, -4, 0, 0.5, 4, 0, 1));
			addEdge(anchor(baseFrame, -8, 0, 0.5, 4, 0, 1));
		}
	}
}
