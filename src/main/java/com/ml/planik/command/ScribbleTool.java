/*
 * Turns a freehand stroke into either a new room or new walls. onPress clears the point list, each
 * onDragEnd appends the pointer position, and onClick chooses the outcome. If the first point lies
 * outside every room and no room corner is near it, the stroke is cleaned up as a closed polygon,
 * clipped against grown copies of the existing walls and made into a room. Otherwise it is cleaned
 * up as an open polyline and made into walls. The cleanup helpers all rewrite the shared points
 * list, so the order in which buildRoom and extendWall call them shapes the result.
 */
package com.ml.planik.command;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.ClipperOffset;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point.LongPoint;
import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.PointSimplifier;
import com.ml.planik.PolygonUtil;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.PlanView.RenderMode;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.filter.HitResult.HitType;

import java.util.ArrayList;
import java.util.List;

public class ScribbleTool extends BaseInteractiveAction {
	public interface Listener {
		void onComplete();
	}
	private final Listener listener;
	/**
	 * Stroke points as {x, y} pairs from onDragEnd; simplify and smoothPoints replace the list,
	 * while the other helpers edit it in place.
	 */
	protected List<double[]> points = new ArrayList<double[]>();
	
	public ScribbleTool(Listener listener) {
		this.listener = listener;
	}

	/**
	 * d is a squared-length threshold for removeShortEdges. Returns null when fewer than three
	 * points remain at either check, when the polygon's area is below 0.001, or when clipping
	 * leaves anything other than exactly one path.
	 */
	private Room buildRoom(double d, Level level, Paths obstacles, double wallThickness, double snapStep) {
		if (points.size() < 3) {
			return null;
		}

		points = PointSimplifier.simplify(points, 40);
		smoothPoints(true);
		removeSharpCorners(true, -0.8);
		removeShortEdges(d, true);
		alignEdges(true);
		if (snapStep > 0) {
			snapToGrid(snapStep);
		}
		// Grid snapping can line points up again, so near-straight vertices are removed a second
		// time.
		removeSharpCorners(true, -0.8);
		if (points.size() < 3) {
			return null;
		}
		Path room = new Path();
		for (double[] p : points) {
			LongPoint point = PolygonUtil.toPoint(p[0], p[1]);
			// Points that PolygonUtil reports as out of range are skipped, not clamped.
			if (! PolygonUtil.isOutOfRange(point)) {
				room.add(point);
			}
		}
		
		if (Math.abs(room.area()) < 0.001) {
			return null;
		}
		Clipper clipper = new DefaultClipper(0);
		clipper.addPath(room, Clipper.PolyType.SUBJECT, true);
		clipper.addPaths(obstacles, Clipper.PolyType.CLIP, true);

		// The drawn polygon is the subject and the obstacles are the clip; a stroke that splits
		// into several pieces, or leaves none, yields no room.
		Paths roomPath = PolygonUtil.emptyDifference(clipper);
		if (roomPath.size() == 1) {
			return roomFromPath(roomPath.get(0), level, wallThickness, points);
		}
		return null;
	}

	/**
	 * Overwrites p with the path: the first point becomes (0, 0), and each later point becomes its
	 * offset from the first divided by 400. The unscaled first point is passed separately as the
	 * room origin. A room whose floor area is 10 or less is rejected. roomPath must hold at least
	 * one point, or start stays null.
	 */
	public static Room roomFromPath(List<LongPoint> roomPath, Level level, double wallThickness, List<double[]> p) {
		p.clear();
		double[] start = null;
		for (LongPoint pt : roomPath) {
			double[] q = new double[2];
			PolygonUtil.pointToArray(pt, q);
			if (start == null) {
				start = q;
				p.add(new double[] {0, 0});
			} else {
				q[0] -= start[0];
				q[1] -= start[1];
				q[0] /= 400.0;
				q[1] /= 400.0;
				p.add(q);
			}
		}
		Room room = Room.fromPolygon(p.toArray(new double[0][0]), start[0], start[1], level, wallThickness);
		
		if (room.getFloorArea() > 10.0) {
			return room;
		}
		return null;
	}
	
	/**
	 * Cleans the stroke as an open polyline, then either extends a wall from a nearby corner or
	 * builds one wall per stroke segment. It returns the new wall in the extension case, or when
	 * the stroke reduces to a single segment; longer strokes still add walls but return null.
	 */
	private Wall extendWall(double d, Level level, PlanController controller, Room room, List<Corner> lconers, double snapStep) {
		removeSharpCorners(false, -0.5);
		alignEdges(false);
		removeShortEdges(d, false);
		if (snapStep > 0) {
			snapToGrid(snapStep);
			removeSharpCorners(false, -0.8);
		}
		int end = points.size();
		if (end < 2) {
			return null;
		}
		double[] endPoint = points.get(end - 1);
		boolean pointInsideRoom = false;
		for (Room r : level.rooms) {
			pointInsideRoom = r.isInside(endPoint[0], endPoint[1]);
			if (pointInsideRoom) {
				break;
			}
		}
		// Extension applies only when corners lie near the start point and the end point is
		// outside every room.
		if (!lconers.isEmpty() && !pointInsideRoom) {
			Corner closestCorner = null;
			Corner connectCorner = null;
			double connectDistance = Double.MAX_VALUE;
			double dir = 0;
			double width = 0;
			for (Corner c : lconers) {
				// Each corner is scored against both of its neighbouring corners. The score is how
				// far cosineBetween lies from -1, and the lowest score wins; dir records which
				// side won (-1 start, 1 end), and width takes that wall's getTime() value.
				double cacc = Math.abs(-1 - GeometryUtils.cosineBetween(endPoint[0], endPoint[1], c.posX, c.posY, c.start.start.posX, c.start.start.posY));
				if (cacc < connectDistance) {
					connectDistance = cacc;
					dir = -1;
					closestCorner = c;
					connectCorner = c.start.start;
					width = c.start.getTime();
				}
				cacc = Math.abs(-1 - GeometryUtils.cosineBetween(endPoint[0], endPoint[1], c.posX, c.posY, c.end.end.posX, c.end.end.posY));
				if (cacc < connectDistance) {
					connectDistance = cacc;
					dir = 1;
					closestCorner = c;
					connectCorner = c.end.end;
					width = c.end.getTime();
				}
			}
			if (closestCorner != null && connectCorner != null) {
				double dbx = closestCorner.posX - connectCorner.posX;
				double dby = closestCorner.posY - connectCorner.posY;
				double dbl = GeometryUtils.length(dbx, dby);
				dbx /= dbl;
				dby /= dbl;
				double exl = GeometryUtils.distance(closestCorner.posX, closestCorner.posY, endPoint[0], endPoint[1]);
				Room plan = closestCorner.getPlan();
				// The wall starts at the chosen corner, shifted sideways by half the width along
				// the normal (-dby, dbx) times dir. It runs exl along the unit direction from
				// connectCorner to closestCorner. For example, direction (1, 0) with width 12 and
				// dir 1 puts the start 6 above the corner in y. Coordinates are made relative to
				// the plan's offset.
				Wall result = new Wall(plan, closestCorner.posX - dir * width * dby / 2 - plan.getOffsetX(), closestCorner.posY + dir * width * dbx / 2- plan.getOffsetY(), exl * dbx, exl * dby, width);
				result.updateCorners();
				plan.addWall(result);
				return result;
			}
		}
		// Without a containing room, the walls are added to the room of the first nearby corner.
		if (room == null) {
			room = lconers.get(0).getPlan();
		}
		
		double width = controller.document.getFloat("wallThickness", 12.0f);
		Wall wall = null;
		for (int i = 1; i < points.size(); ++i) {
			double[] from = points.get(i - 1);
			double[] to = points.get(i);
			// At interior vertices, both ends of each segment are pushed outward by the miter
			// offset so that consecutive walls meet at the corner.
			double[] start = cornerOffset(i - 1, to, from, width);
			double[] end2 = cornerOffset(i, from, to, width);
			wall = new Wall(room, start[0] - room.getOffsetX(), start[1] - room.getOffsetY(), end2[0] - start[0], end2[1] - start[1], width);
			wall.updateCorners();
			room.addWall(wall);
		}
		if (points.size() == 2) {
			return wall;
		}
		return null;
	}
	
	/**
	 * Compares squared distances, so the threshold snapDistance * 1.69 equals a radius of 1.3
	 * times the square root of snapDistance. Every corner inside that radius is returned, in room
	 * order.
	 */
	private static List<Corner> findNearbyWalls(double tx, double ty, Level level) {
		List<Corner> result = new ArrayList<Corner>();
		double minDistance = Model.snapDistance * 1.69;
		for (Room r : level.rooms) {
			for (Corner c : r.corners) {
				double d = GeometryUtils.squaredDistance(tx, ty, c.getX(), c.getY());
				if (d < minDistance) {
					result.add(c);
				}
			}
		}
		return result;
	}

	private void addPoint(double x, double y) {
		points.add(new double[] {x, y});
	}

	// extends the segment from neighbour through current by the corner's miter offset
	private double[] cornerOffset(int i, double[] neighbour, double[] current, double w) {
		// The polyline's end points keep their position, and so do vertices with a positive
		// cosine, whose turn is sharper than a right angle.
		if (i < 1 || i >= points.size() - 1 || angleAt(i) > 0) {
			return current;
		}
		double[] p = points.get(i - 1);
		double[] q = points.get(i);
		double[] r = points.get(i + 1);
		double angle = GeometryUtils.angleOf(q[0] - p[0], q[1] - p[1]);
		angle -= GeometryUtils.angleOf(r[0] - q[0], r[1] - q[1]);
		// For a right-angle turn the direction difference is ±π/2 and tan(π/4) is 1, so with w =
		// 12 the point moves 6 further along the line from neighbour to current.
		double offset = w / 2 * Math.tan(angle / 2);
		offset = Math.abs(offset);
		double l = GeometryUtils.distance(neighbour[0], neighbour[1], current[0], current[1]);
		final double dx = current[0] - neighbour[0];
		final double dy = current[1] - neighbour[1];
		return new double[] {neighbour[0] + dx / l * (offset + l), neighbour[1] + dy / l * (offset + l)};
	}
	
	/**
	 * Cosine of the angle at vertex i between the vectors to its neighbours, wrapping at both
	 * ends: -1 for a straight run, 0 for a right angle, near 1 for a spike that doubles back.
	 */
	private double angleAt(int i) {
		double[] p = points.get(i == 0 ? points.size() - 1 : i - 1);
		double[] r = points.get(i == points.size() - 1 ? 0 : i + 1);
		double[] q = points.get(i);
		final double rpx = r[0] - q[0];
		final double rpy = r[1] - q[1];
		final double ppx = p[0] - q[0];
		final double ppy = p[1] - q[1];
		return (rpx * ppx + rpy * ppy) / GeometryUtils.length(rpx, rpy) / GeometryUtils.length(ppx, ppy);
	}
	
	/**
	 * Each output point is the average of a point and its two neighbours, read from the unmodified
	 * list. Closed mode wraps around the ends; open mode leaves out the first and last points.
	 */
	private void smoothPoints(boolean closed) {
		List<double[]> ppoints = new ArrayList<double[]>(points.size());
		for (int i = closed ? 0 : 1; i < points.size() - (closed ? 0 : 1); ++i) {
			double[] a = points.get(i == 0 ? points.size() - 1 : i - 1);
			double[] b = points.get(i == points.size() - 1 ? 0 : i + 1);
			double[] c = points.get(i);
			ppoints.add(new double[] {(a[0] + b[0] + c[0]) / 3, (a[1] + b[1] + c[1]) / 3});
		}
		points = ppoints;
	}

	@Override
	public int getIconRes() {
        return R.drawable.ic_action_pencil;
	}
	
	/**
	 * Each coordinate snaps on its own, and only when the Snapper value is closer than snapStep;
	 * the callers skip this step when snapStep is 0.
	 */
	protected void snapToGrid(double snapStep) {
		for (double[] p : points) {
			double sx = Snapper.snapX(p[0]);
			double sy = Snapper.snapY(p[1]);
			if (Math.abs(p[0] - sx) < snapStep) {
				p[0] = sx;
			}
			if (Math.abs(p[1] - sy) < snapStep) {
				p[1] = sy;
			}
		}
	}

	/**
	 * d is compared with the squared edge length. After point i is removed, i becomes i - 1, so
	 * the loop's increment rechecks the edge from the previous point to its new neighbour.
	 */
	protected void removeShortEdges(double d, boolean closed) {
		for (int i = 1; i < points.size() + (closed ? 1 : 0) && points.size() > 1; i++) {
			double[] a = points.get(i - 1);
			double[] b = points.get(i == points.size() ? 0 : i);
			if (GeometryUtils.squaredDistance(a[0], a[1], b[0], b[1]) < d) {
				// on the closing edge the first point is removed and the loop ends
				int next;
				if (i == points.size()) {
					next = i;
					i = 0;
				} else {
					next = i - 1;
				}
				points.remove(i);
				i = next;
			}
		}
	}

	@Override
	public void onUpdate(Level level, PlanController controller) {
		if (listener != null) {
			listener.onComplete();
		}
	}
	
	/**
	 * An edge whose run is more than 8 times its rise (within about 7 degrees of an axis) is made
	 * exactly horizontal by moving its start point a; the mirrored case makes it vertical. Moving
	 * a also changes the previous edge, which has already been processed. Closed mode includes the
	 * edge from the last point back to the first.
	 */
	protected void alignEdges(boolean closed) {
		for (int i = 1; i < points.size() + (closed ? 1 : 0); i++) {
			double[] a = points.get(i - 1);
			double[] b = points.get(i == points.size() ? 0 : i);
			double dx = Math.abs(b[0] - a[0]);
			double dy = Math.abs(b[1] - a[1]);
			if (dy == 0.0 || dx / dy > 8) {
				a[1] = b[1];
			} else if (dx == 0.0 || dy / dx > 8) {
				a[0] = b[0];
			}
		}
	}
	
	/**
	 * Removes vertices whose angleAt cosine is below limit, which are the nearly straight ones:
	 * -0.8 drops angles wider than about 143 degrees, and -0.5 drops those wider than 120. The
	 * index steps back after each removal because the next vertex now has a new neighbour.
	 */
	protected void removeSharpCorners(boolean closed, double limit) {
		for (int i = closed ? 0 : 1; i < points.size() - (closed ? 0 : 1); i++) {
			double a = angleAt(i);
			if (a < limit) {
				points.remove(i);
				--i;
			}
		}
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double tx, double ty) {
		view.setRenderMode(RenderMode.QUICK);
		BoundingBox selection = new BoundingBox();
		for (double[] p : points) {
			selection.includeArray(p);
		}
		double snapStep = 0.0;
		if (ViewSettings.measureEnabled) {
			// snapStep is 1.5 times the square root of snapDistance when measuring is enabled,
			// otherwise 0, which turns off grid snapping.
			snapStep = 1.5 * Math.sqrt(Model.snapDistance);
		}
		HitResult target = null;
		BoundingBox previewDest = null;
		if (! points.isEmpty()) {
			double[] p0 = points.get(0);
			List<Corner> nearbyWalls = findNearbyWalls(p0[0], p0[1], level);
			Room replacing = null;
			for (Room r : level.rooms) {
				if (r.isInside(p0[0], p0[1])) {
					replacing = r;
					break;
				}
			}
			// A stroke that starts inside a room or near a corner edits walls; any other stroke
			// tries to become a new room.
			if (replacing == null && nearbyWalls.isEmpty()) {
				// Each room's wall path is grown by ClipperOffset, with a miter limit of 2.0 and
				// an arc tolerance of 0.25, to form the obstacles that the new room is clipped
				// against.
				ClipperOffset offset = new ClipperOffset(2.0, 0.25);
				for (Room r : level.rooms) {
					offset.addPath(r.buildWallPath(false), Clipper.JoinType.MITER, Clipper.EndType.CLOSED_POLYGON);
				}
				double exterior = controller.document.getFloat("exteriorWallThickness", view.getUnit().imperial ? 16.51f : 37f);
				// Edges shorter than a fifth of the bounding box's smaller side are dropped: a 200
				// by 100 stroke gives (100/5)^2 = 400, so edges under 20 are removed.
				double areaFilter = Math.pow(Math.min(selection.getWidth(), selection.getHeight()) / 5, 2);
				Paths obstacles = PolygonUtil.offsetPath(offset, model.getInteriorSnap());
				Room room = buildRoom(areaFilter, level, obstacles, exterior, snapStep);
				if (room != null) {
					room.setColor(0, controller.document.getInt("defRoomColor", 0xd9d4ad));
					level.addRoom(room);
					target = HitResult.forRoom(room);
					previewDest = room.getBounds(model, level);
					CutRoomCommand.addDefaultLabel(controller, room, 0.0);
				}
			} else {
				// For walls the limit uses a tenth of the larger side: a 300 by 100 stroke gives
				// 30^2 = 900, so edges under 30 are removed.
				double areaFilter = Math.pow(Math.max(selection.getWidth(), selection.getHeight()) / 10, 2);
				Wall wall = extendWall(areaFilter, level, controller, replacing, nearbyWalls, snapStep);
				if (wall != null) {
					target = HitResult.forWall(wall);
				}
			}
			if (previewDest != null) {
				view.showPreview(previewDest, 0.5);
			}
			controller.applyTarget(target, false);
		} else {
			controller.applyTarget((HitResult) null, false);
		}
		// Dimensions are refreshed against the stroke's bounding box whether or not anything was
		// created.
		for (Dimension d : level.dimensions) {
			d.refreshOn(selection, Dimension.Anchor.NONE);
		}
		view.refresh(true);
		return true;
	}
	
	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] addDim) {
		// Clearing here starts a new stroke; the returned hit result carries a cancel command that
		// clears the selection.
		points.clear();
		addDim[0] = HitResult.forType(getDrawingType(), new NullElement(), new AcceptCommand() {	
			@Override
			public int getIconRes() {
				return R.drawable.ic_action_remove;
			}
			
			@Override
			public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] addDim) {
				controller.applyTarget((HitResult) null, false);
				return true;
			}
			
			@Override
			public int getTitleRes() {
				return android.R.string.cancel;
			}
			
			public boolean isCancel() {
				return true;
			}
		});
		return false;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_draw;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView plan, double x, double y, int button, int action) {
		// Each drag-end event appends one point; no simplification happens until onClick.
		addPoint(x, y);
		plan.refresh(false);
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}
	
	@Override
	public RenderMode getRenderMode() {
		return RenderMode.SCRIBBLE;
	}
	
	/**
	 * Protected, so overriding it changes the hit type that onPress reports.
	 */
	protected HitType getDrawingType() {
		return HitType.DRAWING;
	}
}
