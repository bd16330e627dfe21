/*
 * Lays out tick marks along a ruler of a given length. configure caps the end margins, fits a
 * whole number of ticks about gridStep apart into the length left over, and stores the first
 * tick's origin and the spacing. The query methods turn a tick index or an end into a coordinate,
 * either raw (tickPosition) or scaled from the length onto the thickness and reflected when
 * mirrored. configure must run before any query, since every result reads the fields it sets.
 * drawRuler and drawMarks pass the sizes on to the render stack and to a mesh's corners.
 */
package com.ml.planik.layout;

import com.ml.planik.furniture.Shape;
import com.ml.planik.view.render.CuboidMesh;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.MatrixStack;

public class RulerLayout {
	/**
	 * Upper bound for both margins in configure, and the width against which halfMargin measures
	 * how much a margin falls short.
	 */
	private final double minMargin = 4;
	private final double gridStep = 10;
	private final Shape owner;
	private double totalLength;
	private double leftMargin;
	/**
	 * Holds half of the halfStep value passed to configure.
	 */
	private double halfStep;
	private double rightMargin;
	private double thickness;
	private boolean mirrored;
	private double offset;
	
	private double origin;
	private double spacing;
	private int lastIndex;

	/**
	 * @return the index of the last tick for {@link #tickOffset(int)} and
	 *         {@link #tickPosition(int)}
	 */
	public int getLastIndex() {
		return lastIndex;
	}

	public RulerLayout(Shape shape) {
		owner = shape;
	}

	/**
	 * Maps a coordinate along the length to a position scaled by the thickness.
	 */
	private double toPosition(double v) {
		// With length 100 and thickness 20, v = 2 maps to 0.4, or to 19.6 when mirrored.
		return thickness * (mirrored ? totalLength - v : v) / totalLength;
	}

	private double toMirroredPosition(double pos) {
		// Same mapping as toPosition, but scaled by thickness less offset instead of by thickness.
		return (thickness - offset) * (mirrored ? totalLength - pos : pos) / totalLength;
	}

	// the end ticks sit 2 units in from either end of the length
	public double startTickPosition() {
		// The reflection is applied twice here, so the start tick always lands at thickness * 2 /
		// totalLength. endTickPosition likewise always gives thickness * (totalLength - 2) /
		// totalLength.
		return toPosition(mirrored ? totalLength - 2 : 2);
	}

	public double tickCoordinate(int d) {
		return toPosition(origin + spacing * (d + 1));
	}

	public double tickPosition(int d) {
		// Unscaled coordinate of tick d, shifted back a further half step beyond the shift already
		// in origin.
		return origin + spacing * (d + 1) - halfStep;
	}

	public double tickOffset(int d) {
		return toMirroredPosition(origin + spacing * (d + 1));
	}

	public double startTickOffset() {
		return toMirroredPosition(mirrored ? totalLength - 2 : 2);
	}

	public double endTickPosition() {
		return toPosition(!mirrored ? totalLength - 2 : 2);
	}

	public double endTickOffset() {
		return toMirroredPosition(!mirrored ? totalLength - 2 : 2);
	}

	public void configure(double totalLength, double leftMargin, double halfStep, double rightMargin, double thickness,
			boolean mirrored, double offset) {
		if (leftMargin > minMargin) {
			leftMargin = minMargin;
		}
		if (rightMargin > minMargin) {
			rightMargin = minMargin;
		}
		this.totalLength = totalLength;
		this.leftMargin = leftMargin;
		this.halfStep = halfStep / 2;
		this.rightMargin = rightMargin;
		this.thickness = thickness;
		this.mirrored = mirrored;
		this.offset = offset;

		// Length left for ticks: each nonzero margin takes itself plus halfMargin, then the
		// unhalved halfStep argument is added back. Example: length 100, left 2, right 0 and
		// halfStep 4 give 100 - 2 - 1 + 4 = 101.
		double realLength = totalLength - leftMargin - rightMargin 
				- (leftMargin > 0 ? halfMargin(leftMargin) : 0) - (rightMargin > 0 ? halfMargin(rightMargin) : 0) + halfStep;
		
		// Rounds to the nearest count of gridStep-sized gaps, then stretches the spacing to fill
		// the length exactly: 101 gives 10 gaps of 10.1 and lastIndex 9.
		int gridCount = (int) Math.round(realLength / gridStep);
		spacing = realLength / gridCount;
		lastIndex = gridCount -1;
		
		// The first tick is measured from the margin at the start, the right one when mirrored. In
		// the example origin is 2 + 1 - 2 = 1, so tick 0 sits at 1 + 10.1 = 11.1.
		origin = mirrored ? rightMargin : leftMargin;
		origin = origin > 0 ? origin + halfMargin(origin) : 0;
		origin = origin - this.halfStep;
	}

	/**
	 * Half of what the margin lacks of minMargin; a margin of 2 gives 1.
	 */
	private double halfMargin(double margin) { return (minMargin - margin) / 2;}

	public boolean hasLeftMargin() {
		return leftMargin > 0;
	}

	public double leftMarginCenter() {
		return mirrored ? totalLength - leftMargin - halfMargin(leftMargin ) : halfMargin(leftMargin);
	}

	public boolean hasRightMargin() {
		return rightMargin > 0;
	}

	public double rightMarginCenter() {
		return !mirrored ? totalLength - rightMargin - halfMargin(rightMargin) : halfMargin(rightMargin);
	}

	public void drawRuler(double gap, RenderContext rc, MatrixStack thicknessAlignment, boolean isLeft, boolean isTop,
			double horizontalAlignmentOffset, double zy, double zx, double shif) {
		// Sizes the base stack's box from gap and shif before the alignment positions it.
		rc.baseStack.setWidth(gap);
		rc.baseStack.setSizeY(shif);
		rc.baseStack.setSizeZ(gap);
		rc.baseStack.setSideVisibility(true, false, true);
		thicknessAlignment.duplicate();
		if (isLeft) {
			thicknessAlignment.alignLeft(horizontalAlignmentOffset);
		} else {
			thicknessAlignment.alignRight(horizontalAlignmentOffset);
		}
		if (isTop) {
			thicknessAlignment.alignTop(zy);
		} else {
			thicknessAlignment.alignBottom(zy);
		}
		// The front alignment uses the owner's vertical extent, top Z minus bottom Z, less zx.
		thicknessAlignment.alignFront(owner.getTopZ() - owner.getBottomZ() - zx);
		rc.baseStack.draw(thicknessAlignment);
	}

	public void drawMarks(CuboidMesh target, boolean zoomedOut, boolean morphHorizontal) {
		// Corners are cleared first, so a zero thickness leaves the mesh with none set.
		target.clearCorners();
		if (thickness == 0)
			return;

		// Mark half-width is half the left margin when zoomed out and the stored half step
		// otherwise, scaled into thickness units the way toPosition scales.
		final double r = zoomedOut ? leftMargin / 2 : halfStep;
		final double swiftable = thickness / totalLength * r;
		double coordinateZ, coordinateY;
		// Horizontal marks put corners 2 and 3 at -swiftable and 6 and 7 at +swiftable. Otherwise
		// corners 2 and 6 get +swiftable and 3 and 7 get -swiftable, with the signs swapped when
		// mirrored.
		if (morphHorizontal) {
			coordinateY = coordinateZ = -swiftable;
			target.setCorner(0, coordinateY, 0, 2);
			target.setCorner(0, coordinateZ, 0, 3);
			target.setCorner(0, swiftable, 0, 6);
			target.setCorner(0, swiftable, 0, 7);
		} else {
			coordinateZ = mirrored ? -swiftable : swiftable;
			target.setCorner(0, coordinateZ, 0, 2);
			coordinateY = coordinateZ = -coordinateZ;
			target.setCorner(0, coordinateY, 0, 3);
			target.setCorner(0, -coordinateZ, 0, 6);
			target.setCorner(0, coordinateZ, 0, 7);
		}
	}
}
