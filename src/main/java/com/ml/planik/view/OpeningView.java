package com.ml.planik.view;

import com.ml.planik.model.Vector;
import com.ml.planik.platform.Canvas2;

/**
 * View for an opening in a wall
 */
public abstract class OpeningView {

	// Defines the opening as a set of line segments, first entry are the start coordinates
	//of the line, second value the end coordinates
	private static final double[][][] SEGMENTS = new double[][][] {
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 30 } },
			{ { 0, 0, 1, 0 }, { 0, 0, 1, 30 } },
			{ { -5, 1, 0, 25 }, { 5, 0, 1, 25 } },
			{ { -5, 1, 0, 30 }, { 5, 1, 0, 20 } },
			{ { -5, 0, 1, 30 }, { 5, 0, 1, 20 } },
		};
	
	// where to draw the label
	private static final double[] OFFSETS = new double[]{0, 0.5, 0.5, 30};

	/**
	 * Each SEGMENTS endpoint {c, a, b, n} maps to wall position c + a*posAlongWall + b*pos and
	 * normal offset n + wallOffset.
	 */
	private double wallOffset;

	/**
	 * Must run before drawWithLabel; until then wallVector is null. lw, lh are the start point and
	 * rw, rh the end point.
	 */
	protected void setGeometry(double wo, float lw, float lh, float rw, float rh) {
		this.wallOffset = wo;
		lineWidth = lw;
		lineHeight = lh;
		wallVector = new Vector(rw - lw, rh - lh);
		normalVector = wallVector.perpendicular();
		angle = wallVector.angle();
		// Between 45 and 225 degrees the label gets an extra half turn below.
		flipped = angle > Math.PI / 4.0 && angle < Math.PI *1.25;
	}

	private float lineWidth;
	private float lineHeight;
	private Vector wallVector;
	private Vector normalVector;
	private double angle;
	private boolean flipped;

	/**
	 * Draws the line segments of the opening.
	 * @param c the canvas
	 * @param posAlongWall position of the opening relative to the wall start
	 * @param pos position of the opening end, at most the wall length
	 */
	private void drawSegments(final Canvas2 c, final double posAlongWall, final double pos) {
		for (final double[][] segment : SEGMENTS) {
			final double p1 = segment[0][0] + segment[0][1]*posAlongWall + segment[0][2]*pos;
			final double x1 = wallVector.x*p1 + normalVector.x*(segment[0][3]+wallOffset);
			final double y1 = wallVector.y*p1 + normalVector.y*(segment[0][3]+wallOffset);
			final double p2 = segment[1][0] + segment[1][1]*posAlongWall + segment[1][2]*pos;
			final double x2 = wallVector.x*p2 + normalVector.x*(segment[1][3]+wallOffset);
			final double y2 = wallVector.y*p2 + normalVector.y*(segment[1][3]+wallOffset);
			// Points are built relative to the wall start, then shifted onto it.
			c.drawLine(x1+lineWidth, y1+lineHeight, x2+lineWidth, y2+lineHeight);
		}
	}

	/**
	 * Draws the opening view.
	 * @param c the canvas
	 * @param displayMode display mode
	 * @param l label to draw above the wall
	 * @param posAlongWall position of the opening relative to the wall start
	 * @param pos position of the opening end, limited to the wall length
	 */
	public void drawWithLabel(final Canvas2 c, final DisplayMode displayMode, final TextLabel l, final double posAlongWall, double pos) {
		// Callers may pass any large value, such as Double.MAX_VALUE, to mean the wall end.
		if (pos > wallVector.length) {
			pos = wallVector.length;
		}
		if (displayMode.isTinted()) {
			// tinted mode: plain black lines only
			c.setColor(0);
			drawSegments(c, posAlongWall, pos);
		} else {
			// The 3 wide shadow goes first so the 1 wide white line stays visible on top.
			c.setStroke(3, true, true);
			c.setColor(ViewSettings.shadowColor);
			drawSegments(c, posAlongWall, pos);
			c.setStroke(1, true, true);
			c.setColor(0xffffff);
			drawSegments(c, posAlongWall, pos);
		}
		
		// Label sits halfway between posAlongWall and pos, 30 out along the normal plus
		// wallOffset.
		final double lp = OFFSETS[0] + OFFSETS[1]*posAlongWall + OFFSETS[2] *pos;
		final double lx = wallVector.x*lp + normalVector.x*(OFFSETS[3]+wallOffset);
		final double ly = wallVector.y*lp + normalVector.y*(OFFSETS[3]+wallOffset);

		c.save();
		c.translate(lx+lineWidth, ly+lineHeight);
		c.rotate(angle+(flipped ? Math.PI : 0.0));
		// When flipped, the label is moved by its own height in the rotated frame.
		c.translate(0, flipped ? l.measureHeight(c) : 0);
		if (displayMode.fillsView()) {
			l.drawIcon(c);
		}
		l.setLayer(ViewSettings.whiteColor);
		l.draw(c, displayMode, true);
		c.restore();
		
	}

	double getLength() {
		return wallVector.length;
	}

	/**
	 * Draws the opening.
	 * @param c the canvas
	 * @param displayMode display mode
	 * @param viewport the viewport
	 * @param view the view
	 */
	public abstract void draw(final Canvas2 c, final DisplayMode displayMode, final Viewport viewport, final PlanView view);
}
