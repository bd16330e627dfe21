/*
 * Door symbol limited to 40–140 in both width and height. applyLayout renders it in 3D from the
 * shared renderer.baseStack and renderer.edgeRenderer: a main box, a thin top strip, a small grey
 * edge element, an inner box and, when large enough, the element drawn by drawStar. rebuild makes
 * the 2D outline from the four corners, the core and one extra part scaled to the smaller side.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public class DoorSymbol extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor0 = new Anchor();
	public DoorSymbol(int id) {
		super(id);
	}

	@Override
	protected double getMinWidth() {
		return 40;
	}

	@Override
	protected double getMaxWidth() {
		return 140;
	}

	@Override
	protected double getMinHeight() {
		return 40;
	}

	@Override
	protected double getMaxHeight() {
		return 140;
	}

	@Override
	public double computeTop() {
		return 80;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 15 + 15 + 20;
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack stack, double length) {
		// The 4-unit depth is taken off the main box's height and given to the strip rendered
		// next, which is only 10 deep.
		final double depth = 4;

		renderer.baseStack.setSizeX(getWidth());
		renderer.baseStack.setSizeY(length);
		renderer.baseStack.setSizeZ(getHeight() - depth);
		renderer.baseStack.render(stack.duplicate().alignBottom(0));

		renderer.baseStack.setSizeZ(depth);
		renderer.baseStack.setSizeY(10);
		((RenderContext.DrawState)renderer.baseStack).setFlag(false, 1);
		renderer.baseStack.render(stack.duplicate().alignFront(0).alignTop(0));
		stack.pushBox(renderer.baseStack);

		stack.setFootprint(renderer.edgeRenderer);
		((RenderContext.DrawState)renderer.edgeRenderer).fillColor(0xAAAAAA);
		// The edge element is 3×3×1 with 11 segments. It sits 3.5 below the top, is rotated 90°
		// about X and is placed 20 (23 − 3) from the right.
		renderer.edgeRenderer.setSizeX(3);
		renderer.edgeRenderer.setSizeY(3);
		renderer.edgeRenderer.setSegments(11);
		renderer.edgeRenderer.setSizeZ(1);
		renderer.edgeRenderer.setFlag(false, 1);
		renderer.edgeRenderer.render(stack.duplicate().alignTop(-3.5).rotateX(90, 0, 0).alignRight(23 - 3));
		stack.pop();

		stack.setFootprint(renderer.baseStack);
		// The inner box is 20.5 shorter than the full length and starts 10.5 from the front; for
		// example, length 100 gives 79.5.
		renderer.baseStack.setSizeY(length - 20.5);
		renderer.baseStack.render(stack.duplicate().alignFront(10.5).alignTop(0));
		stack.pushBox(renderer.baseStack);
		stack.setFootprint(renderer.edgeRenderer);
		// the star is limited by both the width and the inner body length
		drawStar(renderer, Math.min(getWidth(), length - 20.5), stack);
		stack.pop();
	}

	private void drawStar(RenderContext renderer, double size, MatrixStack stack) {
		// Draws only when r > 5, i.e. size > 20. For example, width 60 and length 100 give min(60,
		// 79.5) = 60, so r = 25. Fill and flag are left as set on edgeRenderer earlier.
		final double r = size / 2 - 5;
		if (r > 5) {
			renderer.edgeRenderer.setSizeZ(2);
			renderer.edgeRenderer.setSizeX(r);
			renderer.edgeRenderer.setSizeY(r);
			renderer.edgeRenderer.setSegments(15);
			renderer.edgeRenderer.render(stack.duplicate().translate(0, 0, 2).rotateX(90, 0, 0));
		}
	}

	@Override
	protected void rebuild() {
		// The same four corners are added twice, with the final flag true and then false.
		addPart(corner01, corner11, corner10, corner00, 0, true);
		addPart(corner01, corner11, corner10, corner00, 0, false);
		addCore();

		// The value passed is half the smaller side minus 5; for example, 40×40 gives 15.
		addPart(offsetAnchor(anchor0, 0, 0, 0.5, 0, 0, 0.5), Math.min(width, height) / 2 - 5, false);
	}
}
