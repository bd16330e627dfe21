/*
 * Lets the user change the gap between two wall pieces of a Dimension. The command-style onPress
 * calls tryApply, which links the active sources of one endpoint to the first source of the other
 * through Connectors kept in handles. Each scroll then moves those handles to the new value,
 * re-projects onto the dimension with updateSnap and offers the point found by findSnapTarget.
 * startPoint, endPoint and the unit direction are shared state that tryApply and findSnapTarget
 * both rewrite.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallOpening;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.dimension.WallSegment;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.filter.HitResult.HitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Edit dimension of a wall segment.
 */
public final class DimensionResize extends PointerCommand {

	/**
	 * Static, so shared by every instance; hitsLine writes into it and updateSnap reads x, y and
	 * scale back.
	 */
	private static final Position scratchPoint = new Position(0, 0);
	/**
	 * The edited Dimension; PlanView parameters named plan shadow it, so those methods reach it as
	 * this.plan.
	 */
	private final Dimension plan;
	/**
	 * Connectors from tryApply, sorted so the one furthest along the unit direction comes first.
	 */
	private final List<Connector> handles = new ArrayList<>(3);
	/**
	 * Unit vector from endPoint's anchor toward startPoint's; an end anchor at (0,0) and a start
	 * anchor at (10,0) give (1,0).
	 */
	private double unitX;
	private double unitY;
	private WallPiece startPoint;
	private WallPiece endPoint;
	/**
	 * context and dragHandle stay null until the command-style onPress sets them for tryApply's
	 * attach call.
	 */
	private Preferences context;
	private Connector.MoveHistory dragHandle;
	/**
	 * Set by updateSnap; the non-exact mode keeps it once chosen, and only an exact call clears
	 * it.
	 */
	private WallSegment snapTarget;

	public DimensionResize(Dimension plan, WallPiece fromPoint, WallPiece toPoint) {
		this.plan = plan;
		this.startPoint = fromPoint;
		this.endPoint = toPoint;
	}

	@Override
	public HitType[] getHandles() {
		return new HitType[] { HitType.DIM_LABEL };
	}

	public double getDimension() {
		return Math.abs(startPoint.sortKey - endPoint.sortKey);
	}

	/**
	 * A null argument yields the other; on equal distances p2 wins because the test is strict.
	 */
	private static WallPiece nearerPoint(WallPiece p1, WallPiece p2, double tx, double ty) {
		if (p1 == null) {
			return p2;
		} else if (p2 == null) {
			return p1;
		}

		if (GeometryUtils.squaredLength(p1.originX - tx, p1.originY - ty) < GeometryUtils
				.squaredLength(p2.originX - tx, p2.originY - ty)) {
			return p1;
		}
		return p2;
	}

	private WallOpening findSnapTarget(Connector.Span ref) {
		WallPiece pointCandidate = null;
		double distance = Double.MAX_VALUE;
		// Nearest key to the span's reference point; an empty map yields null.
		for (WallPiece point : plan.points.keySet()) {
			double d = GeometryUtils.squaredDistance(point.originX, point.originY, ref.x, ref.y);
			if (d < distance) {
				distance = d;
				pointCandidate = point;
			}
		}
		if (pointCandidate == null)
			return null;

		double dimension;
		// With a fixed end the candidate becomes endPoint, paired with whichever neighbour lies
		// nearer the point (minOffset, maxOffset).
		if (ref.fixedStart || ref.fixedEnd) {
			setEndpoints(nearerPoint(plan.points.higherKey(pointCandidate), plan.points.lowerKey(pointCandidate),
					ref.minOffset, ref.maxOffset), pointCandidate);
			dimension = Math.abs(startPoint.sortKey - endPoint.sortKey);
			return new WallOpening(startPoint, dimension, plan);
		} else if (startPoint.sortKey > endPoint.sortKey) {
			WallPiece nextPoint = plan.points.higherKey(pointCandidate);
			if (nextPoint == null) {
				setEndpoints(pointCandidate, plan.points.lowerKey(pointCandidate));
			} else {
				setEndpoints(nextPoint, pointCandidate);
			}
			if (startPoint != null) {
				dimension = Math.abs(startPoint.sortKey - endPoint.sortKey);
				return new WallOpening(startPoint, dimension, plan);
			}
		} else {
			WallPiece nextPoint = plan.points.lowerKey(pointCandidate);
			if (nextPoint == null) {
				setEndpoints(pointCandidate, plan.points.higherKey(pointCandidate));
			} else {
				setEndpoints(nextPoint, pointCandidate);
			}
			if (endPoint != null) {
				dimension = Math.abs(startPoint.sortKey - endPoint.sortKey);
				return new WallOpening(endPoint, dimension, plan);
			}
		}
		return null;
	}

	private void updateSnap(double x, double y, boolean exact) {
		plan.reset();

		final double sideAx = plan.getX(3);
		final double sideAy = plan.getY(3);
		final double sideBx = plan.getRight(3);
		final double sideBy = plan.getBottom(3);

		GeometryUtils.hitsLine(x, y, sideAx, sideAy, sideBx, sideBy, false, scratchPoint);

		// Exact mode picks a side only when the projected point coincides with it within
		// isNearZero's tolerance, and clears the target otherwise.
		if (exact) {
			// Find direct hit
			if (GeometryUtils.isNearZero(scratchPoint.x - plan.sideA.getX())
					&& GeometryUtils.isNearZero(scratchPoint.y - plan.sideA.getY())) {
				snapTarget = plan.sideA;
			} else if (GeometryUtils.isNearZero(scratchPoint.x - plan.sideB.getX())
					&& GeometryUtils.isNearZero(scratchPoint.y - plan.sideB.getY())) {
				snapTarget = plan.sideB;
			} else {
				snapTarget = null;
			}
		} else {
			if (snapTarget == null) {
				// A side is chosen only when scale lies outside [-0.00001, 1.00001], so values of
				// exactly 0 or 1 don't trigger it; the side nearer the overshot end wins.
				if (scratchPoint.scale > 1.00001) {
					// Find nearest
					if (GeometryUtils.squaredLength(sideBx - plan.sideB.getX(), sideBy - plan.sideB.getY()) < GeometryUtils
							.squaredLength(sideBx - plan.sideA.getX(), sideBy - plan.sideA.getY())) {
						snapTarget = plan.sideB;
					} else {
						snapTarget = plan.sideA;
					}
				} else {
					if (scratchPoint.scale < -0.00001) {
						// Find nearest
						if (GeometryUtils.squaredLength(sideAx - plan.sideA.getX(), sideAy - plan.sideA.getY()) < GeometryUtils
								.squaredLength(sideAx - plan.sideB.getX(), sideAy - plan.sideB.getY())) {
							snapTarget = plan.sideA;
						} else {
							snapTarget = plan.sideB;
						}
					}
				}
			}
			if (snapTarget != null) {
				snapTarget.onPointer(new WallSegment.EdgeIntersections(snapTarget), scratchPoint.x, scratchPoint.y);
				final double sideAx2 = plan.getX(3);
				final double sideAy2 = plan.getY(3);
				final double sideBx2 = plan.getRight(3);
				final double sideBy2 = plan.getBottom(3);
				GeometryUtils.hitsLine(x, y, sideAx2, sideAy2, sideBx2, sideBy2, false, scratchPoint);
			}
		}
	}

	private void setEndpoints(WallPiece p1, WallPiece p2) {
		// A pair with a null member changes nothing, not even the direction.
		if (p1 != null && p2 != null) {
			startPoint = p1;
			endPoint = p2;
			startPoint.updateSources(plan);
			endPoint.updateSources(plan);
			updateDirection();
		}
	}

	private boolean isOnLine(double x, double y) {
		final double sideAx = plan.getX(0);
		final double sideAy = plan.getY(0);

		final double sideBx = plan.getRight(0);
		final double sideBy = plan.getBottom(0);

		if (!GeometryUtils.isPointOnSegmentLine(x, y, sideAx, sideAy, sideBx, sideBy))
			return false;

		double distance = GeometryUtils.distance(sideAx, sideAy, x, y);
		// The distance from edge 0's start must fall between the two sortKeys as isInRange judges
		// it.
		return GeometryUtils.isInRange(distance, endPoint.sortKey, startPoint.sortKey);
	}

	private boolean tryApply(WallPiece fromPoint, WallPiece toPoint, Model model) {
		setEndpoints(fromPoint, toPoint);

		updateDirection();

		final Map<Connector, SnapTarget> snaps = new HashMap<>(3);
		// toPoint needs an active source; its first one is the target that every source of
		// fromPoint connects to.
		if (toPoint.getActiveSources().isEmpty())
			return false;

		final SnapTarget other = toPoint.getActiveSources().iterator().next();

		// A source that a stored connector already handles is skipped; a new connector evicts any
		// stored entry it handles, then is attached and stored, and one failed connect aborts with
		// false.
		snaps: for (SnapTarget source : fromPoint.getActiveSources()) {
			for (Connector loaded : snaps.keySet()) {
				if (loaded.handleEvent(source, model, model.getCurrentLevel())) {
					continue snaps;
				}
			}
			Connector newSnap = source.connect(other, false, plan, fromPoint, SnapMode.PlanActions);
			if (newSnap == null)
				return false;

			for (Iterator<Map.Entry<Connector, SnapTarget>> iter = snaps.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Connector, SnapTarget> entry = iter.next();
				if (newSnap.handleEvent(entry.getValue(), model, model.getCurrentLevel())) {
					iter.remove();
				}
			}
			newSnap.attach(model, dragHandle, context);
			newSnap.setFlags(7, false);
			snaps.put(newSnap, source);
		}

		handles.clear();
		handles.addAll(snaps.keySet());
		// Descending by positionOf; signum stops a gap like 0.4 from truncating to 0 in the int
		// cast. Positions 5 and 2 give compare = -1, so 5 comes first.
		Collections.sort(handles, new Comparator<Connector>() {
			@Override
			public int compare(Connector lhs, Connector rhs) {
				return (int) Math.signum(positionOf(rhs) - positionOf(lhs));
			}
		});
		if (handles.isEmpty())
			return false;

		double[] target = handles.get(0).getTarget();
		updateSnap(target[0], target[1], true);
		return true;
	}

	/** Position of a connector's current point along the dimension direction. */
	private double positionOf(Connector connector) {
		double[] point = connector.getTarget();
		return point[0] * unitX + point[1] * unitY;
	}

	private void updateDirection() {
		double wallDx = startPoint.anchorX - endPoint.anchorX;
		double wallDy = startPoint.anchorY - endPoint.anchorY;

		double length = GeometryUtils.length(wallDx, wallDy);
		unitX = wallDx / length;
		unitY = wallDy / length;
	}

	@Override
	public Tool.Outcome onPress(Model model, Level level, PlanView plan, PlanController controller, HitResult closest) {
		if (closest == null)
			return Outcome.NOTFINISHED_HANDLED;

		// A tap on an opening counts only if it has a neighbour and the two anchors' midpoint lies
		// on the span; the connectors are then rebuilt from endPoint to startPoint, with the
		// locked-side message on failure. Other hits fall through as handled.
		if (closest.scope instanceof WallOpening) {
			WallPiece pointCandidate = ((WallOpening) closest.scope).wall;
			WallPiece secondCandidate = this.plan.findNeighbour(pointCandidate);
			if (secondCandidate == null)
				return Outcome.FINISHED_NOTHANDLED;
			if (!isOnLine((pointCandidate.anchorX + secondCandidate.anchorX) / 2.0,
					(pointCandidate.anchorY + secondCandidate.anchorY) / 2.0))
				return Outcome.FINISHED_NOTHANDLED;
			if (startPoint.getActiveSources() != null) {
				if (!tryApply(endPoint, startPoint, model)) {
					controller.showMessage(R.string.command_dimresize_locked_side, true, new String[0]);
					tryApply(endPoint, startPoint, model);
				}
				plan.refresh(true);
			}
		}

		return Outcome.NOTFINISHED_HANDLED;
	}

	@Override
	public void onUpdate(Level level, PlanController loop) {
		for (Connector handle : handles) {
			handle.applyLayout(level);
		}
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView pointerModel,
			HitResult[] selection) {
		dragHandle = new Connector.MoveHistory();
		this.context = controller.document;

		// selection needs a first slot; it receives a toolbar-only accept action.
		selection[0] = HitResult.forType(HitType.ONLY_TOOLBAR, new NullElement(), new AcceptCommand() {
			@Override
			public boolean onPress(PlanController controller, Model model, Level level, PlanView plan,
					HitResult[] selection) {
				HitResult dimLabel = DimensionResize.this.plan.createView();
				if (dimLabel == null) {
					dimLabel = createDimensionLabel();
				}
				controller.applyTarget(dimLabel, true);
				return true;
			}
		});

		updateDirection();

		// The reverse order is tried only if start-to-end fails; either success gives false after
		// a light refresh, otherwise true after a full one.
		if (tryApply(startPoint, endPoint, model) || tryApply(endPoint, startPoint, model)) {
			pointerModel.refresh(false);
			return false;
		}
		pointerModel.refresh(true);
		return true;
	}

	@Override
	public boolean onScroll(Model model, Level level, PlanView plan, PlanController controller, double arc) {
		// Values under 0.01, negatives included, become 0.01; a value matching the current gap
		// does nothing.
		arc = arc < 0.01 ? 0.01 : arc;

		final double oldValue = Math.abs(startPoint.sortKey - endPoint.sortKey);
		if (GeometryUtils.isNearZero(arc - oldValue))
			return false;

		// The span keeps the endpoints from before the move; each handle solves a point from
		// endPoint's origin along the unit direction and drags to it.
		final Connector.Span ref = new Connector.Span(startPoint, endPoint);
		for (Connector h : handles) {
			double[] intersection = h.solve(endPoint.originX, endPoint.originY, unitX, unitY, arc);
			h.dragTo(intersection[0], intersection[1], plan.bounds);
			h.updateWith(this.plan, startPoint, endPoint, ref);
		}

		// Needs at least one handle, which a successful tryApply leaves.
		double[] target = handles.get(0).getTarget();
		updateSnap(target[0], target[1], false);
		dragHandle.record(model, level);

		// findSnapTarget may reassign the endpoints; the plan fully refreshes and true is returned
		// only when it finds no opening.
		final WallOpening opening = findSnapTarget(ref);
		plan.showCandidate(opening, false);
		plan.refresh(opening == null);
		return opening == null;
	}

	@Override
	public boolean draw(Canvas2 c, Viewport view, DisplayMode mode) {
		double sqrtLength = Math.sqrt(plan.getLength());
		// Points of both endpoints along the segment
		final double ax = plan.getX(0);
		final double ay = plan.getY(0);
		final double bx = plan.getRight(0);
		final double by = plan.getBottom(0);

		// t is sortKey over the square root of getLength; 0 lands on edge 0's start and 1 on its
		// end, so t = 0.25 from (0,0) to (8,0) gives (2,0).
		final double t1 = endPoint.sortKey / sqrtLength;
		final double t2 = startPoint.sortKey / sqrtLength;
		final double p1X = ax * (1 - t1) + bx * t1;
		final double p1Y = ay * (1 - t1) + by * t1;
		final double p2X = ax * (1 - t2) + bx * t2;
		final double p2Y = ay * (1 - t2) + by * t2;

		final double distx = p2X - p1X;
		final double disty = p2Y - p1Y;

		final double len = GeometryUtils.length(distx, disty);
		final double tipX = distx / len;
		final double tipY = disty / len;

		c.setColor(0xff0000);
		c.setStroke(3, true, false);
		final double pixel = view.toModelLength(c.getWidth() / 100);
		{
			double radius = pixel * 4;
			c.drawEllipse(p1X, p1Y, radius, radius, true);
		}

		{
			final double length;

			{
				// 25 pixels unless that exceeds 70% of the span: pixel 2 and len 40 give min(50,
				// 28) = 28.
				double unitArrowLength = pixel * 25;
				double wallArrowLength = 0.7 * len;
				length = unitArrowLength > wallArrowLength ? wallArrowLength : unitArrowLength;
			}

			final double lineD1 = 0.3;
			Canvas2.Path2 path = c.newPath();

			// Arrowhead with its tip at p2 and base corners 0.3 × length to either side; the shaft
			// from p1 ends at the base.
			path.moveTo(p2X, p2Y);
			path.lineTo(p2X - tipX * length - tipY * length * lineD1,
					p2Y - tipY * length + tipX * length * lineD1);
			path.lineTo(p2X - tipX * length + tipY * length * lineD1,
					p2Y - tipY * length - tipX * length * lineD1);
			path.close();

			c.fillPath(path);
			c.drawLine(p1X, p1Y, p2X - tipX * length, p2Y - tipY * length);
		}
		return true;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public DoorMode getDoorMode() {
		// DOOR only when an end sash and a start sash share a door that ResizeCommand.isDoor
		// accepts; every other case is YES.
		for (SnapTarget endSource : endPoint.getActiveSources()) {

			if (endSource instanceof Door.Sash) {
				Door sashDoor = ((Door.Sash) endSource).getDoor();

				for (SnapTarget startSource : startPoint.getActiveSources()) {
					if (startSource instanceof Door.Sash) {
						Door startDoor = ((Door.Sash) startSource).getDoor();
						if ((sashDoor == startDoor) && ResizeCommand.isDoor(sashDoor)) {
							return DoorMode.DOOR;
						}
					}
				}
			}
		}

		return DoorMode.YES;
	}

	public HitResult createDimensionLabel() {
		// Labels the first key in map order whose interval from the previous key (starting at -1)
		// holds the midpoint: keys 100 and 300 give 200, which among keys 0, 150 and 250 selects
		// 250. A midpoint past the last key gives null.
		double medianValue = (startPoint.sortKey + endPoint.sortKey) / 2;
		double previousKey = -1f;
		for (WallPiece point : plan.points.keySet()) {
			if (GeometryUtils.isInRange(medianValue, previousKey, point.sortKey)) {
				point.needsUpdate = true;
				return new HitResult(0, HitResult.HitType.DIM_LABEL, new WallOpening(point,
						Math.abs(startPoint.sortKey - endPoint.sortKey), plan));
			}
			previousKey = point.sortKey;
		}
		return null;
	}
}
