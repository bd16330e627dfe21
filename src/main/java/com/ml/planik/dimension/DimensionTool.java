/*
 * Keeps a dimension for one door in sync with its wall. After markDirty, rebuildGeometry reloads
 * the wall ends and adds pieces at the wall ends and at door edges. Otherwise it only notes
 * whether the door's move or size lock changed. Drawing, reset and refreshOn all call it first,
 * and hits are reported as the door itself.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.filter.HitResult;

public class DimensionTool extends Dimension {
	private final Door segment;
	/**
	 * Starts true so the first rebuild is a full one; set only by this class's markDirty.
	 */
	private boolean dirty2 = true;
	private final Model units;
	private final Level context2;
	/**
	 * Lock states seen at the last rebuild, compared to spot option changes.
	 */
	private boolean cachedA, cachedB;

	public DimensionTool(Door segment, Model units, Level context) {
		this.segment = segment;
		this.units = units;
		this.context2 = context;
		this.fontSize = units.dimFont;
		cachedA = segment.isMoveLocked();
		cachedB = segment.isSizeLocked();
	}

	private boolean updateLockFlags() {
		return cachedA != segment.isMoveLocked() || cachedB != segment.isSizeLocked();
	}

	private void saveViewState() {
		cachedA = segment.isMoveLocked();
		cachedB = segment.isSizeLocked();
	}

	private void rebuildGeometry() {
		if (!dirty2) {
			// Only mark stale when the door's options changed since the last build.
			if (updateLockFlags()) {
				stale = true;
			}
			saveViewState();
			return;
		}
		dirty2 = false;
		final PlanPart part = segment.getWall();
		saveViewState();

		x0 = part.getStartX();
		y0 = part.getStartY();
		x1 = part.getEndX();
		y1 = part.getEndY();

		final double normX = x1 - x0, normY = y1 - y0;
		final double normMag = GeometryUtils.length(normX, normY);
		// Unit vector along the wall from start to end; door offsets are measured along it.
		final double perpX = normX / normMag, perpY = normY / normMag;

		// Reference point lies 20 units off the wall, perpendicular to it.
		xs[0] = x0 - perpY * 20;
		ys[0] = y0 + perpX * 20;
		xs[1] = xs[3] = x0;
		ys[1] = ys[3] = y0;

		// Calls the parent's markDirty, since this class's override only sets dirty2.
		super.markDirty();
		// A Wall2 gets pieces for its previous and start at the start point and its next and end
		// at the end point; a Wall gets edges 3 and 1.
		if (part instanceof Wall2) {
			final Wall2 w2 = (Wall2) part;
			addPoint(new WallPiece(x0, y0, geometry, w2.getPrevious()));
			addPoint(new WallPiece(x0, y0, geometry, w2.start));
			addPoint(new WallPiece(x1, y1, geometry, w2.getNext()));
			addPoint(new WallPiece(x1, y1, geometry, w2.end));
		} else if (part instanceof Wall) {
			final Wall w = (Wall) part;
			addPoint(new WallPiece(x0, y0, geometry, w.edges[3]));
			addPoint(new WallPiece(x1, y1, geometry, w.edges[1]));
		}

		double start = segment.getOffset();
		double end = segment.getWidth() + start;
		for (final Door cv : part.getItemIndex().items()) {
			// With names hidden only the tracked door contributes pieces.
			if (!ViewSettings.showNames && cv != segment) {
				continue;
			}
			final Door.Shape segGeom = cv.getGeometry(units, context2);
			final double winStart = cv.getOffset();
			final double winEnd = cv.getWidth() + winStart;

			// Another door's edge is skipped where it meets the tracked door: with the door at 100
			// to 180, a neighbour starting at 180 adds no start piece.
			if (cv == segment || !GeometryUtils.isNearZero(winStart - end)) {
				addPoint(new WallPiece(x0 + winStart * perpX, y0 + winStart * perpY, geometry, segGeom.getSashA(), 1));
			}
			// Zero-width items add no end piece.
			if (winStart != winEnd && (cv == segment || !GeometryUtils.isNearZero(winEnd - start))) {
				addPoint(new WallPiece(x0 + winEnd * perpX, y0 + winEnd * perpY, geometry, segGeom.getSashB(), 1));
			}
		}
	}

	@Override
	public WallOpening findHit(Position pos, double[] unused1, double[] unused2, double threshold, boolean hires) {
		final WallOpening result = super.findHit(pos, unused1, unused2, threshold, hires);
		if (result == null) {
			return null;
		}
		// Hits resolve to the door, and the provider offers only this dimension as its parts.
		result.setProvider(new WallOpening.Provider() {

			@Override
			public HitResult getBounds() {
				return HitResult.forDoor(segment, 0);
			}

			@Override
			public Dimension[] getParts(Model units, Level level) {
				return new Dimension[] { DimensionTool.this };
			}
		});
		return result;
	}

	@Override
	public void drawDimensions(Canvas2 canvas, DisplayMode mode, Viewport viewport, Model.Unit units, boolean showLabels,
			BoundingBox clipBox) {
		rebuildGeometry();
		super.drawDimensions(canvas, mode, viewport, units, showLabels, clipBox);
	}

	@Override
	public void refreshOn(BoundingBox box, Anchor anchor) {
		// Rebuilds only if the anchor is a door on the same wall.
		for (final Door cv : this.segment.getWall().getItemIndex().items()) {
			if (cv == anchor) {
				markDirty();
				rebuildGeometry();
				break;
			}
		}
	}

	@Override
	public void reset() {
		rebuildGeometry();
	}

	/**
	 * Only flags a rebuild; the parent's dirty state is set during the rebuild itself.
	 */
	@Override
	public void markDirty() {
		dirty2 = true;
	}

	@Override
	public HitResult createView() {
		return HitResult.forDoor(segment, 0);
	}
}
