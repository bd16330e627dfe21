/*
 * Draws a square dimension-line marker that cannot rotate and reports one dimension. rebuild
 * places three ticks at one point on the plan. applyLayout stacks three 3D pieces with the
 * renderer's edge and base drawers: an end block whose depth is at most 40, a thin grey rod
 * filling the rest of the height, and a flat grey plate, with their offsets flipped depending on
 * whether the base angle matches the plan rotation.
 */
package com.ml.planik.furniture;

import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

/**
 * Dimension line shape.
 */
public class DimensionLine extends Shape {

	/** Scratch anchors of the symbol. */
	final Anchor anchor = new Anchor();
	
	public DimensionLine(int id) {
		super(id);
	}

	@Override
	public double computeHeight() {
		return 20;
	}

	@Override
	public double computeTop() {
		return 150;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	protected double getMinWidth() {
		return 10;
	}

	@Override
	protected double getMaxWidth() {
		return 250;
	}

	@Override
	protected double getMinHeight() {
		return 10;
	}

	@Override
	protected double getMaxHeight() {
		return 250;
	}
	
	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public int getDimensionCount() {
		return 1;
	}
	
	@Override
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		((RenderContext.DrawState) renderer.edgeRenderer).fillColor(getType()>0? get2(0):16777215);
		double tick;
		double mark;
		tick = getLength()/2;
		mark = getHeight()/2;
		renderer.edgeRenderer.setHalfWidth(tick);
		renderer.edgeRenderer.setHalfHeight(mark);
		double height1;
		// End block depth is half the height, capped at 40 from height 80 up, and the rod takes
		// the rest minus 0.5: height 100 gives 40 and 59.5, height 60 gives 30 and 29.5.
		if (height < 80) {
			height1 = height/2;
		} else {
			height1 = 40;
		}
		renderer.edgeRenderer.setDepth(height1);
		renderer.edgeRenderer.setSegments(15);
		double cheight = height-height1-0.5;
		// Plate half-width is 60% of the larger side, but at least 15.
		double size1 = Math.max(Math.max(getLength(), getHeight())*0.6,15);
		
		double center;
		double zInt;
		double zText;
		// Within 1 of the plan rotation, the block sits at the low end and the plate near
		// +height/2, otherwise the signs flip; height 100 in the first case gives center -30, zInt
		// 19.75 and zText 49.75.
		if (Math.abs(getBaseAngle()-getPlan().getRotation()) < 1) {
			center = -height/2+height1/2;
			renderer.edgeRenderer.drawTo(matrix.duplicate().translate(0, center, 0));
			double zExt = height/2;
			zInt = zExt - cheight/2 - 0.5;
			zText = zExt - 0.25;
		} else {
			center = height/2-height1/2;
			double zExt = -height/2;
			zInt = cheight/2 + zExt + 0.5;
			zText = zExt + 0.25;
		}
		renderer.edgeRenderer.drawTo(matrix.duplicate().translate(0, center, 0));
		renderer.edgeRenderer.setSegments(6);
		renderer.edgeRenderer.setHalfWidth(1);
		renderer.edgeRenderer.setHalfHeight(1);
		renderer.edgeRenderer.setDepth(cheight);
		((RenderContext.DrawState)renderer.edgeRenderer).fillColor(0xaaaaaa);
		renderer.edgeRenderer.setFlag(false, 0);
		renderer.edgeRenderer.setFlag(false, 1);
		renderer.edgeRenderer.drawTo(matrix.duplicate().translate(0, zInt, 0));
		
		renderer.baseStack.setHalfWidth(size1);
		renderer.baseStack.setDepth(size1*0.8);
		renderer.baseStack.setHalfHeight(0.5);
		((RenderContext.DrawState)renderer.baseStack).fillColor(0xaaaaaa);
		renderer.baseStack.drawTo(matrix.duplicate().translate(0, zText, 0));
	}

	/**
	 * Both setters write both sides through super so the marker stays square.
	 */
	@Override
	protected void setWidth(double width) {
		super.setWidth(width);
		super.setHeight(width);
	}

	@Override
	protected void setHeight(double height) {
		super.setHeight(height);
		super.setWidth(height);
	}

	@Override
	protected void rebuild() {
		double x = 0;
		double y = 0;
		double tick = width / 2;
		addTick(pointAt(anchor, x, 0, y + 0.5, x, 0, y + 0.5), tick, true);
		addTick(pointAt(anchor, x, 0, y + 0.5, x, 0, y + 0.5), tick, false);
		addTick(pointAt(anchor, x, 0, y + 0.5, x, 0, y + 0.5), 2, false);
	}

}
