/*
 * Adds a new room to the current level next to the rooms already on it. onPress asks computeBounds
 * for a free top-left corner and shifts the optional polygon so its smallest coordinates are zero.
 * It then builds either a square or that polygon, using the document's exterior wall thickness.
 * The room is kept and selected only if its floor area exceeds 1; otherwise the tool target is
 * cleared.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class AddRoomCommand extends DefaultCommand {
	/**
	 * Optional outline whose rows hold x and y in their first two entries; null means a square
	 * room. normalize shifts this array in place, so the first press changes the array held here.
	 */
	private final double[][] wallThickness;

	public AddRoomCommand() {
		this((double[][]) null);
	}

	public AddRoomCommand(double[][] wallThickness) {
		this.wallThickness = wallThickness;
	}

	/**
	 * Shifts every point so the smallest x and the smallest y become 0, e.g.
	 * (50,80),(150,80),(150,200) become (0,0),(100,0),(100,120). On an empty array both loops do
	 * nothing, and once normalized, later calls change nothing.
	 */
	public static void normalize(double[][] wallThickness) {
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		for (double[] x : wallThickness) {
			if (x[0] < minX) {
				minX = x[0];
			}
			if (x[1] < minY) {
				minY = x[1];
			}
		}
		for (double[] x : wallThickness) {
			x[0] -= minX;
			x[1] -= minY;
		}
	}

	/**
	 * Returns {x, y} for new content. With no room views it falls back to the view's last bounds,
	 * or (0,0) if there are none. When previewOnly is set, or the views are taller than wide, the
	 * point lies right of the views at the rooms' top edge (min x 100, width 300 gives x 525).
	 * Otherwise it lies below the views at the rooms' left edge.
	 */
	public static double[] computeBounds(Model model, Level level, PlanView view, boolean previewOnly) {
		BoundingBox bb = level.getRoomViews();
		if (bb == null) {
			BoundingBox last = view.getLastBounds();
			return new double[] { last == null ? 0 : last.getMinX(), last == null ? 0 : last.getMinY() };
		}
		BoundingBox toAvoid = new BoundingBox();
		for (Room r : level.rooms) {
			toAvoid.includeBox(r.getBounds(model, level));
		}
		return previewOnly || bb.getWidth() < bb.getHeight() ?
				new double[] { bb.getMinX() + bb.getWidth() + 120 + 5, toAvoid.getMinY() } :
					new double[] { toAvoid.getMinX(), bb.getMinY() + bb.getHeight() + 120 + 5 };
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_wall;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		double[] bounds = computeBounds(model, plan, view, false);
		double minX = bounds[0];
		double minY = bounds[1];
		// add room
		Room room;
		double[][] wall = wallThickness;
		if (wall != null) {
			normalize(wall);
		}
		double wallThickess = controller.document.getFloat("exteriorWallThickness",
				view.getUnit().imperial ? 16.51f : 37f);
		if (wall == null) {
			room = Room.createSquare(minX, minY, plan, wallThickess);
		} else {
			room = Room.fromPolygon(wall, minX, minY, plan, wallThickess);
		}
		// An outline whose floor area is 1 or less is not added, and the target is cleared
		// instead.
		if (room.getFloorArea() > 1) {
			plan.addRoom(room);
			controller.onFocus(true);
			room.setColor(0, controller.document.getInt("defRoomColor", 14275757));
			view.showPreview(room.getBounds(model, plan), 0.5);
			controller.applyTarget(HitResult.forRoom(room), false);
		} else {
			controller.applyTarget((HitResult) null, false);
		}
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_addRoom;
	}
}
