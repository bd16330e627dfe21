/*
 * Draws a square armchair symbol on the plan and builds its 3D layout from wall-mesh paths. Width
 * and height are kept equal, and one handle coordinate, coords2.get(0), sets the size of the cut
 * back corner through isTooLarge. rebuild traces the cut outline twice, adds a tick at the handle
 * and then runs two passes of drawDoorSwing with fixed sizes. applyLayout extrudes the same
 * five-point outline at two depths and adds three drawSwingPath loops whose size pairs match those
 * passes, while setHandle keeps the dragged handle on a short diagonal segment.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Position;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;

/**
 * Armchair shape.
 */
public class Armchair extends ScalableShape {
	/** The far corners of the outline: right-top and left-top. */
	final Anchor pathX = corner10, pathY = corner00;

	/** Scratch anchors of the symbol. */
	final Anchor anchor = new Anchor(), mirroredAnchor = new Anchor();

	/**
	 * Creates a new instance with default attributes.
	 * 
	 * @param id
	 *            shape id
	 */
	public Armchair(int id) {
		super(id, true);
	}

	@Override
	public double computeTop() {
		return 50;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 30;
	}

	/**
	 * dHole is the cut depth, and rebuild passes the backrest value for it; inner decides whether
	 * the first point continues the current path with addLine or starts a new one with moveTo, and
	 * rebuild only calls this with inner false.
	 */
	protected void drawDoorSwing(double wHole, double wallThickness, double dHole, boolean inner) {
		
		if (inner) {
			addLine(pointAt(anchor, wHole, 0, 0, -wHole - wallThickness, 0, 1), true);
		} else {
			moveTo(pointAt(anchor, wHole, 0, 0, -wHole - wallThickness, 0, 1));
		}
		addOutline(pointAt(anchor, wHole, 0, 0, wHole+wallThickness, 0, 0));
		addOutline(pointAt(anchor, wHole, 0, 0, wHole, 0, 0), pointAt(mirroredAnchor, wallThickness+wHole, 0, 0, wHole, 0, 0));
		addOutline(pointAt(anchor, -wHole - wallThickness, 0, 1, wHole, 0, 0));
		addOutline(pointAt(anchor, -wHole, 0, 1, wHole, 0, 0),
				pointAt(mirroredAnchor, -wHole, 0, 1, wallThickness+wHole, 0, 0));

		Anchor anchor2;
		// diagonal cut at 22.5 degrees
		double r = dHole-Math.tan(Math.toRadians(22.5))*wHole,
				swingX = -wHole,
				swingY = 1;
		anchor2 = pointAt(anchor, swingX, 0, swingY, r, 0, 0);
		Anchor anchor3 = pointAt(mirroredAnchor, r, 0, 0, -wHole, 0, 1);
		addLine(anchor2, anchor3, wallThickness);
		
		anchor2 = pointAt(anchor, r, 0, 0, -wHole, 0, 1);
		anchor3 = pointAt(mirroredAnchor, wHole, 0, 0, -wHole, 0, 1);
		addLine(anchor2, anchor3, wallThickness);
		
		anchor2 = pointAt(anchor, wallThickness+wHole,0, 0, swingX, 0, 1);
		addOutline(anchor2);
		
		anchor2 = pointAt(anchor, wHole,0, 0, swingX, 0, 1);
		Anchor anchor21 = pointAt(mirroredAnchor, wHole, 0, 0, swingX-wallThickness, 0, 1);
		addOutline(anchor2, anchor21);
				

	}

	@Override
	protected void setHandle(int idx, double newX, double newY) {
		// The handle is projected onto the segment from (width/2, width/2) to (width-30,
		// width-30); width 100 gives (50,50) to (70,70), and the minimum width 70 gives (35,35) to
		// (40,40).
		double x = getHalfWidth();
		double y = x;
		double bottom = getInnerWidth();
		double top = bottom;
		
		Position p;
		p = GeometryUtils.projectPoint(newX, newY, x, y, bottom, top, false);
		// scale is the projected point's position along the segment, so the three branches keep
		// the handle on the segment or at one of its ends.
		if (p.scale < 0) {
			// before the start: keep the default
		} else if (p.scale > 1) {
			// past the end
			x = bottom;
			y = top;
		} else {
			// on the segment
			x = p.x;
			y = p.y;
		}
		// The parent stores the clamped point, not the raw drag position.
		super.setHandle(idx, x, y);
	}

	protected double getHalfWidth() {
		return width*0.5;
	}

	protected double getInnerWidth() {
		return width - 30;
	}

	@Override
	protected double getMinWidth() {
		return 70;
	}

	@Override
	protected double getMaxWidth() {
		return 400;
	}
	
	@Override
	protected double getMinHeight() {
		return 70;
	}

	@Override
	protected double getMaxHeight() {
		return 400;
	}
	
	@Override
	public OpeningView[] drawOverlay(ResizableFurniture.Handle handle) {
		return new OpeningView[] { new ValueLabels(connectors.get(1), false, 0) };
	}

	@Override
	protected void rotateBy(double da) {
		// reflect the current angle around a quarter turn
		rotate(Math.PI/2 - 2 * getAngle());
	}


	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Both setters write both sides through super, so the armchair stays square whichever side is
	 * resized, and the two overrides never call each other.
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
	public void applyLayout(RenderContext renderer, MatrixStack matrix, double height) {
		// height here is the layout parameter, not the shape's height; it gives both the y
		// half-extent and the depth of the top and bottom paths.
		matrix.setFootprint(renderer.wallMesh);
		double x = +width/2;
		double y = +height/2;
		
		// Same cut size as rebuild: width 100 and handle 30 give (30+21.5781)·2-100 = 3.1562.
		double backrest = isTooLarge(coords2.get(0)); 
				
		double topDepth = height/2;
		WallMesh.WallPath p;
		p = renderer.wallMesh.addPath(-topDepth, 0, 0);
		p.addPoint(-x / 4, -y / 4, null);
		
		// lower outline
		p = renderer.wallMesh.addPath(-topDepth, 10, 20);
		// Five points: three corners of the square, then the two ends of the cut edge, each offset
		// by backrest; the upper outline repeats them with incrementFrom in place of incrementTo.
		p.addPoint(-x, y, null);
		p.incrementTo();
		p.addPoint(-x, -y, null);
		p.incrementTo();
		p.addPoint(x, -y, null);
		p.incrementTo();
		p.addPoint(x, -y + backrest, null);
		p.incrementTo();
		p.addPoint(-x + backrest, y, null);
		p.closeLoop();
		
		// upper outline
		p = renderer.wallMesh.addPath(topDepth, 20, 30);
		p.addPoint(-x, y, null);
		p.incrementFrom();
		p.addPoint(-x, -y, null);
		p.incrementFrom();
		p.addPoint(x, -y, null);
		p.incrementFrom();
		p.addPoint(x, -y + backrest, null);
		p.incrementFrom();
		p.addPoint(-x + backrest, y, null);
		p.closeLoop();
		
		// One loop sits at the top and two just above the bottom; the first two use r 14.722094
		// with thickness 10.16, the third uses the other pair that rebuild passes to
		// drawDoorSwing.
		drawSwingPath(renderer.wallMesh.addPath(topDepth, 30, 30), x, y, 14.722094, 10.16, backrest);
		drawSwingPath(renderer.wallMesh.addPath(-topDepth + 10, 30, 30), x, y, 14.722094, 10.16, backrest);
		drawSwingPath(renderer.wallMesh.addPath(-topDepth + 10, 30, 30), x, y, 22.043898, 2.838196, backrest);
		p = renderer.wallMesh.addPath(-topDepth + 10, 30, 30);
		p.addPoint(-x / 4, -y / 4, null);
		
		renderer.wallMesh.build(matrix.duplicate());
	}

	/**
	 * Inset loop whose corners are pulled in by r, with 0.333-weight curves of size thickness at
	 * three corners and a diagonal across the fourth, moved back by tan(22.5°)·r from the backrest
	 * line.
	 */
	protected void drawSwingPath(WallMesh.WallPath path, double x, double y, double r, double thickness, double backrest) {
		// diagonal cut at 22.5 degrees
		double swingOffset = Math.tan(Math.toRadians(22.5)) * r;
		double left = -x + r;
		double bottom = -y + r;
		double right = x - r;
		double top = y - r;
		path.addPoint(left, bottom + thickness, null);
		path.addCurve(left, bottom, left + thickness, bottom, 0.333, null);
		
		path.addPoint(right - thickness, bottom, null);
		path.addCurve(right, bottom, right, bottom + thickness, 0.333, null);
		
		// Example: r 14.722094 gives swingOffset ≈ 6.10, so with x 50 and backrest 3.1562
		// diagonalX ≈ -52.94.
		double diagonalX = -x + backrest - swingOffset;
		path.addCurve(right, -y + backrest - swingOffset, diagonalX, top, thickness, 0.333, null);
		path.addCurve(diagonalX, top, left, top, thickness, 0.333, null);
		
		path.addPoint(left + thickness, top, null);
		path.addCurve(left, top, left, top - thickness, 0.333, null);
		path.closeLoop();
	}

	/**
	 * Returns the backrest cut size, not a flag: twice (handle + 21.5781) minus the width, so it
	 * grows by 2 for each unit the handle moves.
	 */
	protected double isTooLarge(double backrestWidth) {
	    return (backrestWidth+21.5781)*2-width;
    }

	@Override
	protected void rebuild() {
		double handleX = coords2.get(0);
		double backrest = isTooLarge(handleX); 
				
		addLine(corner01, true, 0);
		addOutline(pointAt(anchor, backrest, 0, 0, 0, 0, 1));
		addOutline(pointAt(anchor, 0, 0, 1, backrest, 0, 0));
		addOutline(pathX);
		addOutline(pathY);
		finish();
		
		addLine(corner01);
		addOutline(pointAt(anchor, backrest, 0, 0, 0, 0, 1));
		addOutline(pointAt(anchor, 0, 0, 1, backrest, 0, 0));
		addOutline(pathX);
		addOutline(pathY);
		finish();
		
		// Tick at the handle point, with both pointAt offsets set to handleX.
		addTick(pointAt(anchor, handleX, 0, 0, handleX, 0, 0), 3.595, false);
		
		drawDoorSwing(14.722094, 10.16, backrest, false);
		drawDoorSwing(22.043898, 2.838196, backrest, false);
	}
	
}
