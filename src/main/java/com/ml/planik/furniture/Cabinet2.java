/*
 * Models a resizable cabinet limited to 30–95 in both plan dimensions. applyLayout assembles the
 * 3D body from baseStack boxes and rebuild draws two outlines from arcs. applyLayout switches
 * DrawState flags off around groups of renders and sets each back to true afterwards. It also
 * brackets one group with pushBox and pop, so flags and stack must stay paired when pieces are
 * added.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

public final class Cabinet2 extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor origin = new Anchor(), pivotA = new Anchor(), pivotB = new Anchor(), pivotC = new Anchor();

	public Cabinet2(int mode) {
		super(mode);
	}
	@Override
	protected double getMinWidth() {
		return 30;
	}

	@Override
	public boolean canResize() {
		return true;
	}

	@Override
	protected double getMaxWidth() {
		return 95;
	}

	@Override
	protected double getMinHeight() {
		return 30;
	}

	@Override
	protected double getMaxHeight() {
		return 95;
	}

	@Override
	public double computeTop() {
		return 45;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 20;
	}

	@Override
	public void applyLayout(RenderContext sceneRenderer2, MatrixStack stack, double d) {
		
		// Draws four 3 × 3 posts, d - 5 long, at back-left and back-right, top and bottom, with
		// flag 4 off.
		sceneRenderer2.baseStack.setSizeX(3);
		sceneRenderer2.baseStack.setSizeZ(3);
		sceneRenderer2.baseStack.setSizeY(d - 5);
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 4);
		sceneRenderer2.baseStack.render(stack.duplicate().alignBack(0).alignLeft(0).alignTop(0));
		sceneRenderer2.baseStack.render(stack.duplicate().alignBack(0).alignRight(0).alignTop(0));
		sceneRenderer2.baseStack.render(stack.duplicate().alignBack(0).alignLeft(0).alignBottom(0));
		sceneRenderer2.baseStack.render(stack.duplicate().alignBack(0).alignRight(0).alignBottom(0));
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(true, 4);
		
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 5);
		sceneRenderer2.baseStack.setSizeY(50);
		// Keeps the posts' 3 × 3 section, stretched to 50, rotated by rotateX and then aligned,
		// with flag 5 off.
		sceneRenderer2.baseStack.render(stack.duplicate().alignFront(-50-1).rotateX(5, 25, -1.5).alignLeft(0).alignTop(0));
		
		// Every render up to the matching pop goes through the box pushed from baseStack's current
		// state.
		stack.pushBox(sceneRenderer2.baseStack);
		// Repeats the same-sized piece, shifted by width - 3.
		sceneRenderer2.baseStack.render(stack.duplicate().translate(getWidth() - 3, 0, 0));
		sceneRenderer2.baseStack.setSizeZ(0.5);
		sceneRenderer2.baseStack.setSizeY(5);
		sceneRenderer2.baseStack.setSizeX(getWidth() - 3);
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(true, 5);
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 2);
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(false, 3);		
		// Three strips, 0.5 thick, 5 tall and width - 3 wide, 10 apart at fronts 3, 13 and 23.
		// Each is offset by its own getSpanX, with flags 2 and 3 off.
		sceneRenderer2.baseStack.render(stack.duplicate().alignFront(3).alignRight(-sceneRenderer2.baseStack.getSpanX()));
		sceneRenderer2.baseStack.render(stack.duplicate().alignFront(13).alignRight(-sceneRenderer2.baseStack.getSpanX()));
		sceneRenderer2.baseStack.render(stack.duplicate().alignFront(23).alignRight(-sceneRenderer2.baseStack.getSpanX()));
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(true, 2);
		((RenderContext.DrawState) sceneRenderer2.baseStack).setFlag(true, 3);
		stack.pop();
		
		// Full-footprint slab, 5 thick, at front 0; all three sizes are reset because earlier
		// calls left others.
		sceneRenderer2.baseStack.setSizeX(getWidth());		
		sceneRenderer2.baseStack.setSizeZ(getHeight());
		sceneRenderer2.baseStack.setSizeY(5);
		sceneRenderer2.baseStack.render(stack.duplicate().alignFront(0));
	}
	
	@Override
	protected void rebuild() {
		// top
		addArc(offsetPoint(origin, 5, 0, 0, -7, 0, 1), 5, offsetPoint(pivotA, -5, 0, 1, -7, 0, 1), 5, offsetPoint(pivotB, -5, 0, 1, 0, 0, 0), 0, offsetPoint(pivotC, 5, 0, 0, 0, 0, 0), 0, true);
		addArc(offsetPoint(origin, 5, 0, 0, -7, 0, 1), 5, offsetPoint(pivotA, -5, 0, 1, -7, 0, 1), 5, offsetPoint(pivotB, -5, 0, 1, 0, 0, 0), 0, offsetPoint(pivotC, 5, 0, 0, 0, 0, 0), 0, false);
		closePath();
		// The second outline runs from corner01 to corner11 with radius 5. It reuses origin and
		// pivotA for points at -6 with radius 1.
		addArc(corner01, 5, corner11, 5, offsetPoint(origin, 0, 0, 1, -6, 0, 1), 1, offsetPoint(pivotA, 0, 0, 0, -6, 0, 1), 1, true);
		addArc(corner01, 5, corner11, 5, offsetPoint(origin, 0, 0, 1, -6, 0, 1), 1, offsetPoint(pivotA, 0, 0, 0, -6, 0, 1), 1, false);
		closePath();
	}
}
