package com.ml.planik.drawing.snap;

import com.ml.planik.command.DimensionResize;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;

import java.util.HashSet;
import java.util.Set;

/** Utility methods for piece connections. */
public final class ConnectionUtil {

	/** Creates a resize command between the given point and its counterpart, or null if neither side can connect. */
	public static DimensionResize createConnection(WallPiece anchor,
			Dimension dimension) {
		// A point with no counterpart in the dimension yields no command.
		final WallPiece p2 = dimension.findNeighbour(anchor);
		if (p2 == null) {
			return null;
		}
		// Sources are refreshed first because acceptsAll reads the active sources.
		anchor.updateSources(dimension);
		p2.updateSources(dimension);
		boolean canConnectForward = acceptsAll(anchor, p2.getActiveSources(), dimension);
		// Anchor-to-p2 is preferred. The order is reversed when the forward check fails or p2 lies
		// above the anchor.
		if (!canConnectForward || p2.isAbove(anchor)) {
			final boolean canConnectBackward = acceptsAll(p2, anchor.getActiveSources(), dimension);
			if (canConnectForward || canConnectBackward) {
				// If p2 is above the anchor, the reversed order is used even when only the forward
				// check passed.
				canConnectForward = canConnectForward && !p2.isAbove(anchor);
				return canConnectForward ? new DimensionResize(dimension, anchor, p2)
						: new DimensionResize(dimension, p2, anchor);
			}
			return null;
		}
		return new DimensionResize(dimension, anchor, p2);
	}

	private static Set<SnapTarget> collectBlockers(Dimension dimension, WallPiece a, WallPiece b) {
		// Only b's first active source is probed, or null when it has none. The result holds
		// a's sources that refused it.
		final SnapTarget sb = b.getActiveSources().isEmpty() ? null
				: b.getActiveSources().iterator().next();
		final Set<SnapTarget> sourceList = new HashSet<>(a.getActiveSources().size());
		for (final SnapTarget source : a.getActiveSources()) {
			if (source.connect(sb, false, dimension, a, SnapMode.PROBE) == null) {
				sourceList.add(source);
			}
		}
		return sourceList;
	}

	/** Checks if new connection can be made between two pieces. */
	public static boolean canConnect(WallPiece anchor, WallPiece dest, Dimension dimension) {
		// With no destination sources, null is probed. An anchor with no sources is always
		// accepted.
		final SnapTarget sb = dest.getActiveSources().isEmpty() ? null
				: dest.getActiveSources().iterator().next();
		for (final SnapTarget source : anchor.getActiveSources()) {
			if (source.connect(sb, false, dimension, anchor, SnapMode.PROBE) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same check as canConnect, taking the destination set directly.
	 */
	private static boolean acceptsAll(WallPiece anchor, Set<SnapTarget> destSet, Dimension dimension) {
		final SnapTarget sb = destSet.isEmpty() ? null : destSet.iterator().next();
		for (final SnapTarget source : anchor.getActiveSources()) {
			if (source.connect(sb, false, dimension, anchor, SnapMode.PROBE) == null) {
				return false;
			}
		}
		return true;
	}

	/** Same check as isOnFloor. */
	public static boolean isAttached(Room f, SnapTarget target) {
		return isOnFloor(f, target);
	}

	/** Checks if the given snap target belongs to the given floor. */
	public static boolean isOnFloor(Room f, SnapTarget target) {
		if (target instanceof Wall2) {
			return ((Wall2) target).getFloor() == f;
		}
		if (target instanceof Wall.Edge) {
			return ((Wall.Edge) target).getWall().getOwner() == f;
		}
		// A sash on a wall of neither wall type is not on the floor.
		if (target instanceof Door.Sash) {
			final PlanPart wall = ((Door.Sash) target).getDoor().getWall();
			if (wall instanceof Wall2) {
				return ((Wall2) wall).getFloor() == f;
			}
			if (wall instanceof Wall) {
				return ((Wall) wall).getOwner() == f;
			}
		} else if (target instanceof Corner) {
			return ((Corner) target).getPlan() == f;
		}
		return false;
	}

	/** Checks if the given snap target belongs to the given wall. */
	public static boolean isOnRoom(Wall wall, SnapTarget target) {
		if (target instanceof Wall.Edge) {
			return ((Wall.Edge) target).getWall() == wall;
		}
		if (target instanceof Door.Sash) {
			return ((Door.Sash) target).getDoor().getWall() == wall;
		}
		return false;
	}

	/** Checks if the given snap target belongs to the given door. */
	public static boolean isOnWall(Door door, SnapTarget target) {
		if (target instanceof Door.Sash) {
			return ((Door.Sash) target).getDoor() == door;
		}
		return false;
	}

	/** Checks if the given snap target is the given wall or belongs to it. */
	public static boolean isOnDimension(Wall2 dimension, SnapTarget target) {
		if (dimension == target) {
			return true;
		}
		if (target instanceof Door.Sash) {
			return ((Door.Sash) target).getDoor().getWall() == dimension;
		}
		return false;
	}

	/** Checks if the given point and its counterpart in the dimension are both blocked by a common target. */
	public static boolean hasSharedTarget(WallPiece anchor, Dimension dimension) {
		// A point with no counterpart counts as blocked.
		final WallPiece p2 = dimension.findNeighbour(anchor);
		if (p2 == null) {
			return true;
		}
		anchor.updateSources(dimension);
		p2.updateSources(dimension);
		final Set<SnapTarget> sa = collectBlockers(dimension, anchor, p2);
		// If either side has no refusing source, there is no shared block.
		if (sa.isEmpty()) {
			return false;
		}
		final Set<SnapTarget> sb = collectBlockers(dimension, p2, anchor);
		if (sb.isEmpty()) {
			return false;
		}
		for (final SnapTarget a : sa) {
			if (a instanceof Door.Sash) {
				final Door d = ((Door.Sash) a).getDoor();
				for (final SnapTarget b : sb) {
					if (b instanceof Door.Sash && (((Door.Sash) b).getDoor() == d)) {
						return true;
					}
				}
			} else if (a instanceof Wall.Edge) {
				final Wall w = ((Wall.Edge) a).getWall();
				for (final SnapTarget b : sb) {
					if (b instanceof Wall.Edge && (((Wall.Edge) b).getWall() == w)) {
						return true;
					}
				}
			} else if (a instanceof Wall2) {
				final Wall2 v = (Wall2) a;
				final Room f = v.getFloor();
				for (final SnapTarget b : sb) {
					if (b instanceof Wall2) {
						final Wall2 v2 = (Wall2) b;
						if (v2.getFloor() == f) {
							// Two walls on one floor share a block when they meet at a common
							// neighbour that is blocked.
							if ((v.getNext() == v2.getPrevious()) && (v.getNext().isBlocked())) {
								return true;
							}
							if ((v.getPrevious() == v2.getNext()) && (v.getPrevious().isBlocked())) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
