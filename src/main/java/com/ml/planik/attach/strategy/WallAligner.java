/*
 * Links one Stairs to other Stairs on the same level when their corners line up. align clears this
 * stairs' links and its neighbours' back-links, then compares its corners with those of each other
 * Stairs, optionally only those inside a bounding box. It tries five corner patterns for the other
 * stairs as the upper neighbour and five as the lower one, and attaches on the first match in each
 * group. With wiggle set, the linked chain is then relaid so that each stairs starts where the
 * previous one ends. thisPoints and otherPoints are scratch buffers shared by every align call on
 * one instance.
 */
package com.ml.planik.attach.strategy;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Level;
import com.ml.planik.model.Position;
import com.ml.planik.furniture.Component;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.Stairs;
import com.ml.planik.view.BoundingBox;

/**
 * Allows to link up to stairs.
 */
public final class WallAligner {

	private final Stairs wall;

	/**
	 * Four corners as x,y pairs, so indices 0, 2, 4 and 6 pick corners 0 to 3.
	 */
	private final double[] thisPoints = new double[8];
	private final double[] otherPoints = new double[8];

	public WallAligner(Stairs wall) {
		this.wall = wall;
	}

	// Make each previous stairs end where its successor starts
	private static void alignChain(Stairs lower) {
		// Walks the prev links upward and keeps each length: with the lower start at 5 and an
		// upper length of 3, the upper gets depth 5 and bottom 2.
		while (lower.prev != null) {
			Stairs upper = lower.prev;
			final double length = upper.getEnd() - upper.getStart();
			upper.setDepth(lower.getStart());
			upper.setBottom(lower.getStart() - length);
			lower = upper;
		}
		// If the chain's first stairs starts below zero, it is moved to 0..length, for example
		// start −2 and end 1 becomes 0..3, and the rest of the chain is shifted after it.
		if (lower.getStart() < 0) {
			lower.setDepth(lower.getEnd() - lower.getStart());
			lower.setBottom(0);
			shiftChainBack(lower);
		}
	}

	private static void fillCorners(Stairs s, double[] array) {
		int p = 0;
		Component.Anchor[] corners = s.corners;
		// Fills array.length / 2 corners in order, so s.corners must hold at least four anchors.
		for (int i = 0; i < array.length; ) {
			final Position pos = corners[p++].getPosition();
			array[i++] = pos.x;
			array[i++] = pos.y;
		}
	}

	private boolean isAligned(int i, int o) {
		// Two corners count as the same point when their squared distance is below 1e-8.
		return Math.abs(GeometryUtils.squaredDistance(thisPoints[i], thisPoints[i + 1], otherPoints[o],
				otherPoints[o + 1])) < 1e-8;
	}

	/**
	 * Checks whether this corner i lies on the other stairs' segment from corner o1 to corner o2,
	 * within the same 1e-8 tolerance.
	 */
	private boolean isAlignedWith(int i, int o1, int o2) {
		return Math
				.abs(GeometryUtils.distanceToSegmentClamped(thisPoints[i], thisPoints[i + 1], otherPoints[o1],
						otherPoints[o1 + 1],
						otherPoints[o2],
						otherPoints[o2 + 1]))
				< 1e-8;
	}

	private static boolean attachPair(Stairs a, double apos, boolean asnap, Stairs b, double bpos, boolean bsnap) {
		// Both links must succeed. If setUpperLink fails, setLowerLink is skipped; in any failure
		// both sides are reset to no link, so no half-made link remains.
		if (a.setUpperLink(apos, asnap, b) && b.setLowerLink(bpos, bsnap, a)) {
			return true;
		} else {
			a.setUpperLink(0, false, null);
			b.setLowerLink(0, false, null);
			return false;
		}
	}

	// Make each following stairs start where its predecessor ends
	private static void shiftChainBack(Stairs lower) {
		// Walks the next links: with the lower end at 4 and an upper length of 3, the upper gets
		// bottom 4 and depth 7.
		while (lower.next != null) {
			Stairs upper = lower.next;
			final double length = upper.getEnd() - upper.getStart();
			upper.setBottom(lower.getEnd());
			upper.setDepth(lower.getEnd() + length);
			lower = upper;
		}
	}


	/**
	 * Mirror of isAlignedWith: other corner a against this stairs' segment b–b2.
	 */
	private boolean isAlignedOther(int a, int b, int b2) {
		return Math
				.abs(GeometryUtils.distanceToSegmentClamped(otherPoints[a], otherPoints[a + 1],
						thisPoints[b],
						thisPoints[b + 1],
						thisPoints[b2],
						thisPoints[b2 + 1]))
				< 1e-8;
	}

	public void align(Level level, BoundingBox p, boolean wiggle) {
		fillCorners(wall, thisPoints);
		// Old links on both sides are cleared first, so a stairs that no longer lines up with
		// anything ends with no links.
		if (wall.prev != null)
			wall.prev.setUpperLink(0, false, null);
		if (wall.next != null)
			wall.next.setLowerLink(0, false, null);
		wall.setLowerLink(0, false, null);
		wall.setUpperLink(0, false, null);
		for (Shape s : level.items.getItems()) {
			if (!(s instanceof Stairs) || s == wall)
				continue;
			// A null box means every Stairs on the level is checked.
			if (p != null && !p.intersectsBox(s.area)) {
				continue;
			}
			// Both blocks below run for each other stairs, so in one pass it may be linked as the
			// upper neighbour and also as the lower neighbour.
			final Stairs stairs = (Stairs) s;
			fillCorners(stairs, otherPoints);
			{
				// Other stairs linked as upper neighbour of this one
				// Make alignment and attachment together
				if (isAligned(0, 2) && isAligned(6, 4)
						&& attachPair(wall, 0, false, stairs, 0, false)) {
					// In each group only the first pattern whose corners match and whose
					// attachPair succeeds is applied; alignChain then relays from the other stairs
					// back through its prev links.
					if (wiggle)
						alignChain(stairs);
				} else if (isAligned(0, 4) && isAlignedOther(2, 0, 2)
						&& attachPair(wall, stairs.getLength(), true, stairs, 0, false)) {
					if (wiggle)
						alignChain(stairs);
				} else if (isAligned(0, 4) && isAlignedWith(6, 6, 4)
						&& attachPair(wall, 0, false, stairs, wall.getLength(), false)) {
					if (wiggle)
						alignChain(stairs);
				} else if (isAligned(6, 2) && isAlignedWith(0, 0, 2)
						&& attachPair(wall, 0, false, stairs, wall.getLength(), true)) {
					if (wiggle)
						alignChain(stairs);
				} else if (isAligned(6, 2) && isAlignedOther(4, 6, 4) &&
						attachPair(wall, stairs.getLength(), false, stairs, 0, false)) {
					if (wiggle)
						alignChain(stairs);
				}
			}
			{
				// Other stairs linked as lower neighbour of this one
				// Make alignment and attachment together
				if (isAligned(2, 0) && isAligned(4, 6)
						&& attachPair(stairs, 0, false, wall, 0, false)) {
					// shiftChainBack relays every stairs after the other one so that each starts
					// at its predecessor's end.
					if (wiggle)
						shiftChainBack(stairs);
				} else if (isAligned(4, 0) && isAlignedOther(6, 6, 4)
						&& attachPair(stairs, 0, false, wall, stairs.getLength(), false)) {
					if (wiggle)
						shiftChainBack(stairs);
				} else if (isAligned(2, 6) && isAlignedWith(4, 6, 4)
						&& attachPair(stairs, wall.getLength(), false, wall, 0, false)) {
					if (wiggle)
						shiftChainBack(stairs);
				} else if (isAligned(2, 6) && isAlignedOther(0, 0, 2)
						&& attachPair(stairs, 0, false, wall, stairs.getLength(), true)) {
					if (wiggle)
						shiftChainBack(stairs);
				} else if (isAligned(4, 0) && isAlignedWith(2, 0, 2)
						&& attachPair(stairs, wall.getLength(), true, wall, 0, false)) {
					if (wiggle)
						shiftChainBack(stairs);
				}
			}
		}
	}
}
