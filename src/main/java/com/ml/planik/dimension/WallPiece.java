/*
 * Places and draws the text label for one wall piece along a dimension layout. The constructor
 * anchors the piece at the layout point nearest its origin and takes the sort key from that
 * anchor. It intersects the perpendicular through the origin with the layout line and records
 * which side of the layout the piece lies on. Pieces collect contributing SnapTargets, and
 * updateSources narrows them to activeSources. draw formats and paints the label in the
 * dimension's rotated frame and, while needsUpdate is set, recomputes the outline corners and
 * bounding polygon. The static scratch and removed buffers are shared by all instances, so their
 * calls must not overlap.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Model;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.TextLabel;
import com.ml.planik.view.ViewSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Piece of wall within a {@link Dimension}
 *
 */
public final class WallPiece implements Comparable<WallPiece> {

	/**
	 * Shared buffer receiving the results of geometry calls.
	 */
	private static final double[] scratch = new double[2];

	/**
	 * Shared list gathering the targets dropped in {@link #updateSources(Dimension)}.
	 */
	private static final List<SnapTarget> removed = new ArrayList<>();

	/**
	 * Every target merged into this piece; the constructor seeds it with the origin target.
	 */
	private final Set<SnapTarget> sources = new HashSet<>();

	/**
	 * Rebuilt from scratch by each updateSources call.
	 */
	private final Set<SnapTarget> activeSources = new HashSet<>();

	private final TextLabel stroke = new TextLabel(false);

	private final int layer;

	/**
	 * Origin position point of wall piece.
	 */
	public final double originX;

	/**
	 * Origin position point of wall piece.
	 */
	public final double originY;

	/**
	 * Point of the layout nearest to the origin.
	 */
	public final double anchorX;
	public final double anchorY;
	public final double sortKey;

	public final double width;
	public final double height;

	final double side;
	/**
	 * Four x,y outline corners written by drawOutline and read by WallOpening.begin.
	 */
	final double corners[] = new double[8];

	/**
	 * Box around the four outline corners, reset on each successful drawOutline.
	 */
	final BoundingBox polygon = new BoundingBox();
	public boolean needsUpdate = true;

	/**
	 * Width last formatted into the label text; draw compares new widths against it to skip
	 * reformatting.
	 */
	private double cachedValue = Double.MAX_VALUE;

	public WallPiece(double originX, double originY, DimensionLayout layout, SnapTarget origin) {
		this(originX, originY, layout, origin, 0);
	}

	public WallPiece(double originX, double originY, DimensionLayout layout, SnapTarget origin, int layer) {
		this.layer = layer;
		this.originX = originX;
		this.originY = originY;

		// sortKey is the anchor's distance as measured by the layout, so pieces order by where
		// their anchors fall.
		double[] anchor = layout.findNearestPoint(originX, originY);
		this.anchorX = anchor[0];
		this.anchorY = anchor[1];
		this.sortKey = layout.distanceTo(anchorX, anchorY);

		// The origin's line runs along (-deltaY, deltaX), which is perpendicular to the layout
		// direction (deltaX, deltaY); the intersection point lands in scratch.
		GeometryUtils.segmentIntersection(scratch, //
				originX, originY, //
				originX - layout.deltaY, originY + layout.deltaX, //
				layout.startX, layout.startY, //
				layout.startX + layout.deltaX, layout.startY + layout.deltaY, //
				false, 0); //

		// width and height receive the intersection's x and y coordinates.
		width = scratch[0];
		height = scratch[1];
		// Compares the intersection with two points mirrored about the anchor. Example: anchor
		// (0,0), offset (0,1) gives test points (-1,0) and (1,0); an intersection at (2,0) lies 9
		// from the first and 1 from the second, so side is 1.
		side = GeometryUtils.squaredDistance(width, height, anchor[0] - layout.offsetY, anchor[1] + layout.offsetX)
				> GeometryUtils.squaredDistance(width, height, anchor[0] + layout.offsetY, anchor[1] - layout.offsetX)
				? 1. : -1.;

		sources.add(origin);
	}

	public boolean isAbove(WallPiece other) {
		return layer > other.layer;
	}


	int getStrokeCount() {
		return stroke.getSize();
	}



	@Override
	public int compareTo(WallPiece o) {
		return compareByKey(o);
	}

	public int compareByKey(WallPiece o) {
		// Keys closer than .001 compare equal. Example: 1.0 and 1.0005 give 0, while 1.0 and 1.01
		// give -1.
		return Math.abs(sortKey - o.sortKey) < .001 ? 0 : Double.compare(sortKey, o.sortKey);
	}

	public Set<SnapTarget> getActiveSources() {
		return activeSources;
	}

	public void setColor(int asRGB) {
		stroke.setIconSize(asRGB);
	}

	void mergeSources(WallPiece other) {
		// Before adding the other piece's targets, drops the element the HashSet iterator yields
		// first if it is a WallSegment. That element need not be the constructor's origin.
		if (sources.size() > 0) {
			final SnapTarget origin = sources.iterator().next();
			if (origin instanceof WallSegment) {
				sources.remove(origin);
			}
		}
		sources.addAll(other.sources);
	}

	public void updateSources(Dimension dimension) {
		activeSources.clear();
		activeSources.addAll(sources);
		removed.clear();
		// Both deltas are the extents of corner 0 of the dimension, and they are passed to every
		// source.
		double deltaX = dimension.getRight(0) - dimension.getX(0);
		double deltaY = dimension.getBottom(0) - dimension.getY(0);
		// Sources report what to drop into the shared removed list; removal waits until the loop
		// ends so the set is not changed mid-iteration.
		for (SnapTarget source : activeSources) {
			source.collectTargets(activeSources, removed, deltaX, deltaY);
		}
		activeSources.removeAll(removed);
	}

	void reset() {
		stroke.invalidate();
	}

	void drawOutline(Dimension dimension, double offset) {
		double x = dimension.geometry.xAt(offset) + dimension.getOffsetX();
		double y = dimension.geometry.yAt(offset) + dimension.getOffsetY();

		// tryMeasure fills scratch with the label's width and height. On failure, needsUpdate
		// stays true so the next draw retries.
		if (!stroke.tryMeasure(scratch)) {
			return;
		}
		polygon.reset();
		// Pads by 30% of the text height. Example: a 40×10 label gives dS 3, w 43 and h 13, and
		// the start shifts back 1.9 across and 1.9 along the axis.
		double dS = scratch[1] * .3;
		double dx = dimension.geometry.arcX;
		double dy = dimension.geometry.arcY;
		double shiftAlong = scratch[1] * .04;
		double shift = dS / 2 + scratch[1] * .04;
		y -= dy * shift;
		x -= dx * (shiftAlong + dS / 2);
		double w = scratch[0] + dS;
		double h = scratch[1] + dS;
		// Walks from corner 0 by h along the axis (dx, dy) and by w across it, then back, to close
		// the rectangle.
		corners[0] = x - dy * w * .5;
		corners[1] = y + dx * w * .5;
		corners[2] = corners[0] + dx * h;
		corners[3] = corners[1] + dy * h;
		corners[4] = corners[2] + dy * w;
		corners[5] = corners[3] - dx * w;
		corners[6] = corners[4] - dx * h;
		corners[7] = corners[5] - dy * h;
		for (int i = 0; i < corners.length; i += 2) {
			polygon.includePoint(corners[i], corners[i + 1]);
		}

		needsUpdate = false;
	}

	void draw(Canvas2 surface, DisplayMode mode, Dimension dimension, double width, Model.Unit defaultUnit, boolean preview, double offset) {

		stroke.setSize(dimension.fontSize);
		// Text is rebuilt on every preview, or when the width differs from the converted cached
		// width.
		if (preview || width != dimension.labeler.convert(cachedValue)) {
			stroke.setText(dimension.labeler.formatText(defaultUnit, width));
			cachedValue = width;
		}
		stroke.setLayer(ViewSettings.whiteColor);

		double x = dimension.geometry.xAt(offset);
		double y = dimension.geometry.yAt(offset);

		double shiftX = dimension.labeler.getLabelOffset();
		double shiftY = stroke.measureHeight(surface) + dimension.labeler.getLabelSpacing();

		// For an exactly horizontal dimension the rotation is skipped and both offsets collapse
		// into one translation.
		boolean horizontal = dimension.geometry.angle == 0.;
		if (horizontal) {
			surface.translate(x + shiftX, y + shiftY);
		} else {
			surface.translate(x, y);
			surface.rotate(dimension.geometry.angle);
			surface.translate(shiftX, shiftY);
		}
		if (mode.isSymbolVisible()) {
			stroke.drawIcon(surface);
		}
		stroke.draw(surface, mode, true);
		// The outline is computed with the canvas still transformed, but it uses only model
		// coordinates, not the surface.
		if (needsUpdate) {
			drawOutline(dimension, offset);
		}
		// Undoes the transform in exact reverse order so the canvas leaves as it came in.
		if (horizontal) {
			surface.translate(-x - shiftX, -y - shiftY);
		} else {
			surface.translate(-shiftX, -shiftY);
			surface.rotate(-dimension.geometry.angle);
			surface.translate(-x, -y);
		}

	}
}
