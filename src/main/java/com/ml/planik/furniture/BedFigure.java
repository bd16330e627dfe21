/*
 * Draws a bed in 3D by stacking boxes through the shared RenderContext.baseStack, and gives its
 * plan guides and fixed vertical extents. drawFrame sizes every box from the owning door's width
 * minus depth. It draws two side rails and tilted head and sheet boards copied to each side. It
 * adds a cover panel when the door is closed or inner panels when open, and a pair of thin posts
 * when the projected foot falls below the origin sum. Each pushBox on the matrix stack is matched
 * by a pop, so boxes rendered between them share that pushed frame.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

/**
 * A bed.
 */
public final class BedFigure extends SpringBase {

	/** The garage door this leaf belongs to. */
	private final Door door = level;

	/** Scratch anchors of the symbol. */
	final Anchor baseFrame = new Anchor(), sideFrame = new Anchor();
	private final static float[] DASH_PATTERN = new float[] { 7f, 7f };
	
	public BedFigure(Door o, Door.Shape s) {
		super(o, s);
	}

	@Override
	public void drawFrame(RenderContext r, MatrixStack s, WallRenderer walls) {
		s.pushBox(r.baseStack);
		s.setFootprint(r.baseStack);
		
		// Example: a door 200 wide with depth 20 gives rails 180 long; every span below is derived
		// from this value.
		double frameLength = door.getWidth() - depth;
		// Only the y component of the transformed point is kept; it is combined with footShadow at
		// the end to size the posts.
		double shadowHeight = s.duplicate().transformPoint(0, -frameLength / 2, 0, r.lighting)[1];
		// A closed bed gets one flat cover two units thick, 2 wider than width; an open bed
		// instead gets the shorter panels drawn inside the head and hem blocks.
		if (door.closed) {
			r.baseStack.reset();
			((RenderContext.DrawState) r.baseStack).fillColor(door.color);
			r.baseStack.setSizeX(width + 2);
			r.baseStack.setSizeZ(2);
			r.baseStack.setSizeY(frameLength);
			r.baseStack.setSideVisibility(true, true, false);
			r.baseStack.render(s.duplicate().alignBack(0).alignTop(-3));
		}
		
		// reset drops the cover's size and fill before the rails are configured.
		r.baseStack.reset();
		((RenderContext.DrawState) r.baseStack).fillColor(door.frameColor);
		r.baseStack.setSizeX(4);
		r.baseStack.setSizeZ(4);
		r.baseStack.setSizeY(frameLength);
		// Face 5 is hidden on the rails only when depth + originY is near zero.
		if (GeometryUtils.isNearZero(depth + s.originY)) {
			((RenderContext.DrawState) r.baseStack).setFlag(false, 5);
		}
		((RenderContext.DrawState) r.baseStack).setFlag(false, 4);
		r.baseStack.render(s.duplicate().alignLeft(-5).alignTop(-4));
		r.baseStack.render(s.duplicate().alignRight(-5).alignTop(-4));
		
		// head
		s.pushBox(r.baseStack);
		((RenderContext.DrawState) r.baseStack).setFlag(false, 5);
		// Head boards keep the 4x4 rail section, are 50 long and are tilted 45 degrees about 25
		// along and 2 up; the copy is shifted by -(width + 6) to the opposite side.
		r.baseStack.setSizeY(50);
		double interpolateMiddle = 25;
		double interpolateUpper = 2;
		double headOffset = -50;
		r.baseStack.render(s.duplicate().alignFront(headOffset).rotateX(45, interpolateMiddle, interpolateUpper));
		r.baseStack.render(s.duplicate().alignFront(headOffset).rotateX(45, interpolateMiddle, interpolateUpper).translate(-width - 2 - 4, 0, 0));
		s.pushBox(r.baseStack);
		if (!door.closed) {
			// push and pop keep the board settings around the panel, so the sheet boards below
			// still have the rail section.
			r.baseStack.push();
			r.baseStack.reset();
			((RenderContext.DrawState) r.baseStack).fillColor(door.color);
			r.baseStack.setSizeX(width + 2);
			r.baseStack.setSizeZ(2);
			((RenderContext.DrawState) r.baseStack).setFlag(false, 2);
			((RenderContext.DrawState) r.baseStack).setFlag(false, 3);
			r.baseStack.setSizeY(46);
			r.baseStack.render(s.duplicate().alignLeft(4));
			r.baseStack.pop();
		}
		
		// Sheet boards take what the 50-long head leaves, with a floor of 51: a 180 rail gives
		// 130, a 40 rail gives 51.
		double sheetLength = frameLength < 50 + 1 ? 50 + 1 : frameLength - 50;
		((RenderContext.DrawState) r.baseStack).setFlag(true, 4);
		r.baseStack.setSizeY(sheetLength);
		r.baseStack.render(s.duplicate().alignFront(-r.baseStack.getSpanY()).rotateX(45, r.baseStack.getSpanY() / 2, 2));
		r.baseStack.render(s.duplicate().alignFront(-r.baseStack.getSpanY()).rotateX(45, r.baseStack.getSpanY() / 2, 2).translate(width + 2 + 4, 0, 0));

		// sheet hem
		s.pushBox(r.baseStack);
		if (!door.closed) {
			r.baseStack.push();
			r.baseStack.reset();
			((RenderContext.DrawState) r.baseStack).fillColor(door.color);
			r.baseStack.setSizeX(width + 2);
			r.baseStack.setSizeZ(2);
			((RenderContext.DrawState) r.baseStack).setFlag(false, 2);
			((RenderContext.DrawState) r.baseStack).setFlag(false, 3);
			r.baseStack.setSizeY(r.baseStack.getPreviousSizeY() - 4);
			r.baseStack.render(s.duplicate().alignRight(4));
			r.baseStack.pop();
		}
		// Like shadowHeight, only the y of the transformed point near the sheet end is kept, and
		// it is read before the pops drop the sheet frame.
		double footShadow = s.duplicate().transformPoint(0, r.baseStack.getSpanY() - 10, -2, r.lighting)[1];
		s.pop();
		s.pop();

		// After three pops only the frame pushed at the start remains, so the post test runs in
		// the bed's base frame.
		s.pop();
		if (footShadow < s.originX + s.originY) {
			r.baseStack.reset();
			((RenderContext.DrawState) r.baseStack).fillColor(door.frameColor);
			r.baseStack.setSizeX(1);
			// Post length is originX - footShadow + shadowHeight; with originX 0, footShadow -30
			// and shadowHeight 10 it is 40.
			r.baseStack.setSizeY(s.originX - footShadow + shadowHeight);
			r.baseStack.setSizeZ(1);
			((RenderContext.DrawState) r.baseStack).setFlag(false, 5);
			r.baseStack.render(s.duplicate().alignLeft(-3.5).alignTop(-sheetLength + 10 - 35.35).alignFront(- r.baseStack.getSpanY() - (footShadow - shadowHeight - frameLength)));
			// The second post keeps the same size, shifted by the same width + 6 step used for the
			// boards.
			r.baseStack.render(s.translate(width + 2 + 4, 0, 0));
		}
		// This pop closes the pushBox from the start of the method.
		s.pop();
	}
	
	@Override
	protected Anchor createTemplate() {
		// The template is centred at x fraction 0.5 on the foot row -getExtent, the same row the
		// guides use.
		return anchor(shape, 0, 0, 0.5, -getExtent(), 0, 0);
	}
	
	@Override
	protected void buildGuides() {
		double foot = - getExtent();
		// The six dashed guides are the four sides of the box from x fraction 0 to 1 and from row
		// 0 to foot, then its two diagonals.
		addGuide(anchor(baseFrame, 0, 0, 0, 0, 0, 0), anchor(sideFrame, 0, 0, 1, 0, 0, 0), -1, DASH_PATTERN, DxfWriter.LineStyle.DASHED, 0);
		addGuide(anchor(baseFrame, 0, 0, 0, 0, 0, 0), anchor(sideFrame, 0, 0, 0, foot, 0, 0), -1, DASH_PATTERN, DxfWriter.LineStyle.DASHED, 0);
		addGuide(anchor(baseFrame, 0, 0, 1, 0, 0, 0), anchor(sideFrame, 0, 0, 1, foot, 0, 0), -1, DASH_PATTERN, DxfWriter.LineStyle.DASHED, 0);
		addGuide(anchor(baseFrame, 0, 0, 0, foot, 0, 0), anchor(sideFrame, 0, 0, 1, foot, 0, 0), -1, DASH_PATTERN, DxfWriter.LineStyle.DASHED, 0);
		addGuide(anchor(baseFrame, 0, 0, 0, 0, 0, 0), anchor(sideFrame, 0, 0, 1, foot, 0, 0), -1, DASH_PATTERN, DxfWriter.LineStyle.DASHED, 0);
		addGuide(anchor(baseFrame, 0, 0, 0, foot, 0, 0), anchor(sideFrame, 0, 0, 1, 0, 0, 0), -1, DASH_PATTERN, DxfWriter.LineStyle.DASHED, 0);

		// The anchor returned by createTemplate is not kept here.
		createTemplate();

	}

	/**
	 * Extents are constants: height 100, top 220, bottom 0, and computeForce always returns 0.
	 */
	@Override
	public double computeHeight() {
		return 100;
	}

	@Override
	public double computeTop() {
		return 220;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeForce(double orientation, double foot) {
		return 0;
	}

}
