/*
 * Turns a drag point into an accepted placement of a target, held in one reused Position.
 * findPosition projects the point onto the metric shape. When snapping is enabled and a Snapper is
 * present, it snaps each handle (the point plus that handle's offset) and keeps the best hit, or
 * the crossing of two segment hits. The candidate is applied through moveTo and accepted only if
 * isConstrained is false and the metric contains it; otherwise it is bisected toward the drag
 * start for up to maxIterations tries. Subclasses supply moveTo and may override the handle count,
 * offsets, filters, metric and constraint check.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Snapper;
import com.ml.planik.attach.Snapper.HitResult;
import com.ml.planik.a.shape.Shape;
import com.ml.planik.a.shape.Unbounded;
import com.ml.planik.view.BoundingBox;

import java.util.Arrays;

public abstract class PositionFinder<E> {
	/**
	 * Static, so this buffer is shared by every instance and every call.
	 */
	private static final double[] scratch = new double[2];
	private static final IndexFilter defaultFilter = new IndexFilter();
	// modified per call of findPosition
	protected double resultX;
	protected double resultY;
	private Listener listener;
	/**
	 * findPosition returns this same object, so the next call overwrites what a caller holds.
	 */
	private final Position result;

	/** Maximum number of iterations in the position search */
	public int maxIterations = 6;
	/** Whether the snapping should be enabled */
	public boolean enabled = true;
	public boolean done = false;

	private final E target;
	protected final Snapper container;
	private final HitResult[] handles;

	public PositionFinder(E target, Snapper container) {
		result = new Position(0, 0);
		this.target = target;
		this.container = container;
		// handleCount is called from the constructor, so an override must not depend on subclass
		// fields, which are not yet assigned at that point.
		handles = new HitResult[handleCount()];
		for (int i = 0; i < handleCount(); i++) {
			handles[i] = new HitResult();
		}
	}

	private void initHandle(HitResult handle, double x, double y, int index) {
		// The handle's x coordinate is stored in distance and its y coordinate in x; the rest of
		// the class reads them back the same way.
		handle.distance = x + handleOffsetX(index);
		handle.x = y + handleOffsetY(index);
		handle.kind = 0;
		handle.index = index;
		handle.bestDistance = Double.MAX_VALUE;
		handle.hitObject = null;
	}

	public double handleOffsetX(int i) {
		return 0;
	}

	public double handleOffsetY(int i) {
		return 0;
	}

	public final Position findPositionAt(double x, double y, BoundingBox bounds) {
		return findPosition(x, y, x, y, bounds);
	}

	public final Position findPosition(double startX, double startY, double dragX, double dragY, BoundingBox bounds) {
		double x = dragX;
		double y = dragY;
		result.children = null;
		result.adjusted = false;
		if (result.shapes != null) {
			result.shapes.clear();
		}
		Shape metric = getMetric();
		metric.projectTo(result, x, y);
		x = resultX = result.x;
		y = resultY = result.y;
		final double projectedX = x;
		final double projectedY = y;

		int handleCount = handleCount();
		// Snap moved handle
		if (enabled && container != null && handleCount > 0) {
			// With two or more handles, if any handle lies inside bounds, only the in-bounds
			// handles are snapped; if none does, all are snapped.
			if (handleCount >= 2) {
				boolean hasTargetPoint = false;
				for (int i = 0; i < handleCount; i++) {
					hasTargetPoint = bounds.containsXY(handleOffsetX(i) + x, handleOffsetY(i) + y);
					if (hasTargetPoint) {
						break;
					}
				}
				for (int i = 0; i < handleCount; i++) {
					final HitResult handle = handles[i];
					initHandle(handle, x, y, i);
					if (!hasTargetPoint || bounds.containsXY(handle.distance, handle.x)) {
						container.snap(handle, bounds, getFilter(i), metric);
					}
				}
				// The sort reorders the handles array in place, so array position no longer
				// matches handle number and index must be used instead; handles[0] becomes the
				// best hit by HitResult.ORDER.
				Arrays.sort(handles, HitResult.ORDER);
				boolean done = false;
				final HitResult other = handles[0];
				// For a segment hit (kind 1), the best segment's direction is moved onto each
				// other segment-hit handle and intersected with that handle's segment, so both
				// handles can lie on their segments at once.
				if (other.kind == 1) {
					final double deltaX = other.segment.getX2() - other.segment.getX1();
					final double deltaY = other.segment.getY2() - other.segment.getY1();
					for (int j = 1; j < handles.length; j++) {
						final HitResult cmp = handles[j];
						if (cmp.kind == 1) {
							final double lineX = other.distance - handleOffsetX(other.index) + handleOffsetX(cmp.index);
							final double lineY = other.x - handleOffsetY(other.index) + handleOffsetY(cmp.index);
							if (GeometryUtils.segmentIntersection(scratch, //
									lineX, lineY, lineX + deltaX, lineY + deltaY, //
									cmp.segment.getX1(), cmp.segment.getY1(), cmp.segment.getX2(), cmp.segment.getY2(), false, 0)) {
								if (bounds.containsXY(scratch[0], scratch[1])) {
									x = scratch[0] - handleOffsetX(cmp.index);
									y = scratch[1] - handleOffsetY(cmp.index);
									// The combined snap is used only if the crossing lies inside
									// the metric and within Model.snapDistance of the projected
									// point (a squared distance); otherwise the best single hit is
									// used.
									if (metric.contains(scratch[0], scratch[1])
											&& GeometryUtils.squaredDistance(x, y, projectedX, projectedY) < Model.snapDistance) {
										GeometryUtils.segmentIntersection(scratch, other.segment.getX1(), other.segment.getY1(),
												other.segment.getX2(), other.segment.getY2(), cmp.segment.getX1(), cmp.segment.getY1(),
												cmp.segment.getX2(), cmp.segment.getY2(), false, 0);
										result.x = scratch[0];
										result.y = scratch[1];
										cmp.clear();
										cmp.addNearestEnd(scratch[0], scratch[1], cmp.segment);
										cmp.addNearestEnd(scratch[0], scratch[1], other.segment);
										// merge snap points
										result.children = cmp.points.toArray(new PointSource[cmp.points.size()]);
									} else {
										x = other.distance - handleOffsetX(other.index);
										y = other.x - handleOffsetY(other.index);
										result.x = other.distance;
										result.y = other.x;
										result.children = other.points.toArray(new PointSource[other.points.size()]);
									}
									done = true;
									break;
								}
							}
						}
					}
				}
				if (!done) {
					x = other.distance - handleOffsetX(other.index);
					y = other.x - handleOffsetY(other.index);
					result.x = other.distance;
					result.y = other.x;
					result.children = other.points.toArray(new PointSource[other.points.size()]);
				}
			} else {
				// A single handle is snapped with no bounds check, and the listener receives
				// whatever object was hit, which may be null.
				final HitResult h = handles[0];
				initHandle(h, x, y, 0);
				container.snap(h, bounds, getFilter(0), metric);
				x = h.distance - handleOffsetX(0);
				y = h.x - handleOffsetY(0);
				result.x = x;
				result.y = y;
				result.children = h.points.toArray(new PointSource[h.points.size()]);
				if (listener != null) {
					listener.onChanged(h.hitObject);
				}
			}
		}

		double lx = x;
		double ly = y;
		double lastLegalX = startX;
		double lastLegalY = startY;
		boolean shapeOK = false;
		int i = 0;
		// Step 0 tests the snapped point and returns it unadjusted if accepted. Each later step
		// moves either the legal end or the illegal end to the tested point, then tests the
		// midpoint. With start (0, 0), snapped (8, 0) and only x ≤ 5 allowed, the tests are 8, 4,
		// 6, 5, 5.5, 5.25, and the target ends at 5.
		do {
			if (i > 0) {
				result.x = x;
				result.y = y;
			}
			moveTo(target, x, y);
			if (isConstrained() || !metric.contains(result)) {
				shapeOK = false;
			} else {
				shapeOK = true;
			}
			if (i == 0) {
				if (shapeOK) {
					return result;
				}
			} else {
				if (shapeOK) {
					lastLegalX = x;
					lastLegalY = y;
				} else {
					lx = x;
					ly = y;
				}
			}
			x = (lx + lastLegalX) / 2;
			y = (ly + lastLegalY) / 2;
			i++;
		} while (i < maxIterations);
		// The first position was not accepted, binary search was used
		result.markAdjusted();
		// The target returns to the last accepted point, and result holds that point.
		if (!shapeOK) {
			// Use last legal position.
			moveTo(target, lastLegalX, lastLegalY);
			// If no tried point was accepted, lastLegal is still the drag start, so the target
			// goes back to startX, startY.
			result.x = lastLegalX;
			result.y = lastLegalY;
		}
		return result;
	}

	/** Set the target position */
	protected abstract void moveTo(E target, double x, double y);

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isConstrained() {
		return false;
	}

	public Shape getMetric() {
		return Unbounded.UNBOUNDED;
	}

	/**
	 * The default of one handle with zero offsets takes the single-handle snapping path.
	 */
	public int handleCount() {
		return 1;
	}

	public IndexFilter getFilter(int index) {
		return defaultFilter;
	}

	public static interface Listener {
		void onChanged(Object state);
	}

	public static class IndexFilter {
		public boolean accepts(int idx) {
			return true;
		}
	}
}
