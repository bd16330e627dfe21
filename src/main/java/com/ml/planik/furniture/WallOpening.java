/*
 * Draws a wall opening that exerts no spring force and marks one side with a cap. computeCapSize
 * derives the cap from the span; buildGuides draws a small guide rectangle from it, and drawEdges
 * feeds the opening outline into a clipper path through drawCappedEdges, placing the cap at the
 * end chosen by isMirrorX. drawFrame draws the 3D frame from the level's height, leaf style and
 * closed flag.
 */
package com.ml.planik.furniture;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Door;
import com.ml.planik.model.Position;
import com.ml.planik.model.Vector;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public class WallOpening extends SpringBase {
  /** Scratch anchor of the cap. */
  final Anchor neighbour = new Anchor();

	/** Scratch anchors of the symbol. */
	final Anchor anchor = new Anchor();

	public WallOpening(Door d, Door.Shape s) {
		super(d, s);
	}

	/**
	 * Cap size: 80% of the given length, at most 5.
	 */
	public static double computeCapSize(double length) {
		// Length 4 gives 3.2 and length 10 gives 5; at exactly 5 the result is 4.
		return 5.0 >= length ? 0.8 * length : 5.0;
	}

	@Override
	public double computeTop() {
		return 50;
	}

	@Override
	public double computeForce(double position, double speed) {
		return 0;
	}

	@Override
	protected Anchor createTemplate() {
		return pointAt(neighbour, 0, 0, 1.5, 0, 0, 0);
	}

	@Override
	protected void buildGuides() {
		double capSize = computeCapSize(getSpan());
		// The guide's half-width is 40% of the cap: span 10 gives cap 5 and a guide from -2 to 2.
		double cap2p5 = capSize*0.4;

		addLine(pointAt(anchor, 0, 0, 0.5, cap2p5, 0, 0));
		addOutline(pointAt(anchor, 0, 0, 1.5, cap2p5, 0, 0));
		addOutline(pointAt(anchor, 0, 0, 1.5, -cap2p5, 0, 0));
		addOutline(pointAt(anchor, 0, 0, 0.5, -cap2p5, 0, 0));
		finish();
		
	}
	
	@Override
    public void drawEdges(de.lighti.clipper.Path shapeContainer, Vector v2length, Vector v2depth, double[] end1, double[] end2, Position mem) {
		double length = getLength();
        // One arm gets the length and the other gets 0, so a positive length draws a cap at the
        // first end when not mirrored and at the second end when mirrored.
        drawCappedEdges(shapeContainer, v2length, v2depth, end1, end2, mem, isMirrorX() ? 0 : length, isMirrorX() ? length : 0);
	}

    void drawCappedEdges(de.lighti.clipper.Path shapeContainer, Vector v2length, Vector v2depth, double[] end1, double[] end2, Position mem, double forceArm1, double forceArm2) {
        double capSize = computeCapSize(getSpan());
        // Centres the cap across the span: span 10 and cap 5 give offset 2.5, so the cap covers
        // 2.5 to 7.5 along the depth from end1's first point.
        double offset = (getSpan()-capSize)*0.5;
        // end1 and end2 each hold two points as x, y pairs; the outline starts at end2's second
        // point and then its first, each pushed 0.02 along the depth vector, while end1's points
        // are pushed 0.02 the other way.
        mem.setXY(end2[2], end2[3]);
        mem.moveAlong(v2depth, 0.02);
        shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        mem.setXY(end2[0], end2[1]);
        mem.moveAlong(v2depth, 0.02);
        shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        if (forceArm1>0) {
        	mem.setXY(end1[0], end1[1]);
        	mem.moveAlong(v2depth, offset+capSize);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        	mem.moveAlong(v2length, forceArm1);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        	mem.moveAlong(v2depth, -capSize);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        	mem.moveAlong(v2length, -forceArm1);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        }
        mem.setXY(end1[0], end1[1]);
        mem.moveAlong(v2depth, -0.02);
        shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        mem.setXY(end1[2], end1[3]);
        mem.moveAlong(v2depth, -0.02);
        shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        if (forceArm2>0) {
        	// This cap starts from end1's second point, which was already moved -0.02, and is
        	// drawn in the opposite length direction to the first cap.
        	mem.moveAlong(v2depth, offset);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        	mem.moveAlong(v2length, -forceArm2);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        	mem.moveAlong(v2depth, capSize);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        	mem.moveAlong(v2length, forceArm2);
        	shapeContainer.add(PolygonUtil.toPoint(mem.x, mem.y));
        }
        
    }
	
	@Override
	public void drawFrame(RenderContext renderer, MatrixStack box, WallRenderer wallRenderer) {
		// One less than the level's vertical extent.
		double depth = level.getTop()-level.getBottom()-1;
		double x, y;
		box.push();
		box.setFootprint(renderer.baseStack);
		wallRenderer.prepare(width, depth, 5.0, level.leafStyle);
		x = width/2;
		// A closed level aligns the frame at 0, otherwise at -width/2.
		y = level.closed?0:-x;
		renderer.baseStack.drawTo(box.duplicate().alignRight(y).alignBack(0.5));
		wallRenderer.drawWindow(level.leafStyle);

		wallRenderer.drawHandle(renderer, box, 5.0, true, true);
	}


    /** Same as {@link #drawCappedEdges}. */
    void drawEdgesAt(de.lighti.clipper.Path shapeContainer, Vector v2length, Vector v2depth, double[] end1, double[] end2, Position mem, double forceArm1, double forceArm2) {
        drawCappedEdges(shapeContainer, v2length, v2depth, end1, end2, mem, forceArm1, forceArm2);
    }
}
