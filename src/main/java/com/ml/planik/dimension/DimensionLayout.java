/*
 * Caches the geometry of one dimension line and draws it or writes it to DXF. computeLayout must
 * run first: it fills every field the other methods read and resets both boxes passed in. It
 * orders the endpoints so deltaX is never negative. It then projects each reference point onto the
 * perpendicular through the start, which places the parallel dimension line.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.dxf.DxfWriter;

import java.io.IOException;

final class DimensionLayout {
	/**
	 * Only DIMENSION draws anything in drawDimension; its scale sets how far drawLabel overshoots.
	 */
	final Dimension.Kind kind;

	double startX;
	double startY;
	double deltaX;
	double deltaY;
	double unitX;
	double unitY;
	/**
	 * Unit direction times half the font size; used as the end overshoot and, turned a quarter
	 * turn, as the sideways shift.
	 */
	double offsetX;
	double offsetY;
	/**
	 * Half of the offset turned 45 degrees: with unit (1,0) and font 4, offset is (2,0) and the
	 * tick runs from anchor-(1,1) to anchor+(1,1).
	 */
	double halfWidth;
	double halfHeight;
	double angle;
	double tickOffset;
	double arcX;
	double arcY;
	double[] pointsX = new double[4];
	double[] pointsY = new double[4];
	/**
	 * Shared by every instance and overwritten by each computeLayout and findNearestPoint call.
	 */
	private static final double[] scratch = new double[2];

	DimensionLayout(Dimension.Kind kind) {
		this.kind = kind;
	}

	/**
	 * xAt and yAt give the point xOffset along the line from pointsX[0], shifted sideways by
	 * tickOffset times the offset turned a quarter turn; unit (1,0), font 4 and tickOffset 2.5
	 * give a y shift of minus 5.
	 */
	double xAt(double xOffset) {
		return pointsX[0] + unitX * xOffset + offsetY * tickOffset;
	}

	double yAt(double xOffset) {
		return pointsY[0] + unitY * xOffset - offsetX * tickOffset;
	}

	/**
	 * Drops a perpendicular from (px,py) onto the line; the result is the shared scratch array, so
	 * copy it before the next call.
	 */
	protected double[] findNearestPoint(double px, double py) {
		GeometryUtils.segmentIntersection(scratch, px, py, px - deltaY, py + deltaX, pointsX[0], pointsY[0],
				pointsX[0] + deltaX, pointsY[0] + deltaY, false, 0);
		return scratch;
	}

	protected double distanceTo(double px, double py) {
		return GeometryUtils.length(px - pointsX[0], py - pointsY[0]);
	}

	/**
	 * Draws a line from the piece's width/height pair to its anchor shifted by side along the
	 * normal, then the 45-degree tick across the anchor.
	 */
	void drawDimension(WallPiece midPoint, Canvas2 canvas, DisplayMode mode) {
		switch (kind) {
		case DIMENSION:
			mode.drawLine(canvas, midPoint.width, midPoint.height,
					midPoint.anchorX - midPoint.side * offsetY, midPoint.anchorY + midPoint.side * offsetX,
					false);
			mode.drawLine(canvas, midPoint.anchorX - halfWidth, midPoint.anchorY - halfHeight,
					midPoint.anchorX + halfWidth, midPoint.anchorY + halfHeight,
					true);
			break;
		default:
			break;
		}
	}

	void computeLayout(Dimension dim, BoundingBox contentBounds, BoundingBox anchorBounds) {
		final boolean swapped = dim.x0 > dim.x1;
		startX = swapped ? dim.x1 : dim.x0;
		startY = swapped ? dim.y1 : dim.y0;
		final double nx = swapped ? dim.x0 : dim.x1;
		final double ny = swapped ? dim.y0 : dim.y1;
		deltaX = nx - startX;
		deltaY = ny - startY;
		for (int i = 0; i < pointsX.length; i++) {
			// Intersects the perpendicular through the start with the line through reference point
			// i parallel to the run.
			GeometryUtils.segmentIntersection(scratch, startX, startY, startX - deltaY, startY + deltaX,
					dim.xs[i], dim.ys[i], dim.xs[i] + deltaX, dim.ys[i] + deltaY, false, 1);
			pointsX[i] = scratch[0];
			pointsY[i] = scratch[1];
		}
		final double segLen = GeometryUtils.length(deltaX, deltaY);
		unitX = deltaX / segLen;
		unitY = deltaY / segLen;
		offsetX = unitX * (0.5 * dim.fontSize);
		offsetY = unitY * (0.5 * dim.fontSize);
		halfWidth = (offsetX - offsetY) * 0.5;
		halfHeight = (offsetY + offsetX) * 0.5;
		contentBounds.reset();
		if (dim.cut || dim.area) {
			contentBounds.includePoint(pointsX[1], pointsY[1]);
			contentBounds.includePoint(pointsX[1] + deltaX, pointsY[1] + deltaY);
		}
		if (dim.area) {
			contentBounds.includePoint(pointsX[2], pointsY[2]);
			contentBounds.includePoint(pointsX[2] + deltaX, pointsY[2] + deltaY);
		}
		anchorBounds.reset();
		anchorBounds.includePoint(startX - offsetX, startY - offsetY);
		anchorBounds.includePoint(startX + deltaX + offsetX, startY + deltaY + offsetY);
		anchorBounds.includePoint(dim.xs[0] - offsetX, dim.ys[0] + offsetY);
		anchorBounds.includePoint(dim.xs[0] + deltaX + offsetX, dim.ys[0] + deltaY + offsetY);
		dim.expandBounds(anchorBounds);
		angle = GeometryUtils.angleOf(deltaX, deltaY);
		// A straight-up dimension is turned around and its tick moved to the other side.
		final boolean isVertical = Math.abs(angle - Math.PI * 0.5) < 1e-6;
		if (isVertical) {
			angle = 1.5 * Math.PI;
		}
		// The sign picks the side xAt and yAt push toward; it is negative for the turned vertical
		// case.
		tickOffset = 2.5 * (isVertical ? -1 : 1);
		scratch[0] = 0;
		scratch[1] = 1;
		GeometryUtils.rotateAround(scratch, 0, 0, angle);
		arcX = scratch[0];
		arcY = scratch[1];
	}

	void drawLabel(Canvas2 canvas, DisplayMode mode) {
		final double ext = kind.scale;
		mode.drawLine(canvas, pointsX[0] - offsetX * ext, pointsY[0] - offsetY * ext,
				pointsX[0] + deltaX + offsetX * ext, pointsY[0] + deltaY + offsetY * ext, false);
	}

	/**
	 * Writes the same two lines as drawDimension, but on the DIMS layer and for every kind.
	 */
	void writeDimension(DxfWriter writer, WallPiece midPt) throws IOException {
		writer.writeLine(Canvas2.DrawLayer.DIMS, midPt.width, midPt.height,
				midPt.anchorX - midPt.side * offsetY, midPt.anchorY + midPt.side * offsetX);
		writer.writeLine(Canvas2.DrawLayer.DIMS, midPt.anchorX - halfWidth, midPt.anchorY - halfHeight,
				midPt.anchorX + halfWidth, midPt.anchorY + halfHeight);
	}

	void writeExtension(DxfWriter writer, WallPiece midPt, WallPiece endPt) throws IOException {
		writer.writeLine(Canvas2.DrawLayer.DIMS, midPt.anchorX - offsetX, midPt.anchorY - offsetY,
				endPt.anchorX + offsetX, endPt.anchorY + offsetY);
	}
}
