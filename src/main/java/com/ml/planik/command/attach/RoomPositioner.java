package com.ml.planik.command.attach;

import com.ml.planik.PolygonUtil;
import com.ml.planik.attach.PathVisitors;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.model.Room;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

/**
 * Places a whole room: the position finder moves the room by its origin and reports the position as constrained
 * while the room's walls overlap another room of the level.
 */
public final class RoomPositioner {
	/** Overlaps up to this area (a sliver along a shared wall) do not count. */
	private static final double MIN_OVERLAP = 0.01;

	private RoomPositioner() {
	}

	/**
	 * @param snapper what the room snaps to; null snaps to the level's visible edges (when the model snaps)
	 */
	public static PositionFinder<Void> find(final Room room, Model model, final Level level, Snapper snapper) {
		if (snapper == null && model.isEnabled()) {
			snapper = PathVisitors.visibleEdgesVisitor(room, model, level);
		}
		return new PositionFinder<Void>(null, snapper) {
			@Override
			protected void moveTo(Void target, double x, double y) {
				room.dragTo(x, y);
			}

			@Override
			public boolean isConstrained() {
				return overlapsOthers(room, level);
			}
		};
	}

	public static boolean overlapsOthers(Room room, Level level) {
		Clipper clipper = new DefaultClipper();
		if (!clipper.addPath(room.buildWallPath(false), Clipper.PolyType.SUBJECT, true)) {
			return false;
		}
		boolean any = false;
		for (Room other : level.rooms) {
			if (other != room) {
				any |= clipper.addPath(other.buildWallPath(false), Clipper.PolyType.CLIP, true);
			}
		}
		if (!any) {
			return false;
		}
		Paths overlap = new Paths();
		clipper.execute(Clipper.ClipType.INTERSECTION, overlap, Clipper.PolyFillType.NON_ZERO,
				Clipper.PolyFillType.NON_ZERO);
		double area = 0;
		for (Path p : overlap) {
			area += p.area();
		}
		return PolygonUtil.fromScaledArea(area) > MIN_OVERLAP;
	}
}
