/*
 * Clones a standalone wall of a room, on the same level or on one the user picks. With more than
 * one level and no target, onPress only opens a level chooser whose callback installs a new
 * command with that level. On another level the copy joins that level's first room and is snapped
 * into it; if the level has no room, a new square room is created near the wall's center. On the
 * same level the copy joins the original owner, shifted left. Both paths invalidate openings for
 * the copy, draw dimensions and select the copy.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.attach.RoomAttachment;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.Collections;

public final class CloneWallCommand extends DefaultCommand {
	private final Wall wall;
	private final Level targetPlan;

	public CloneWallCommand(Wall wall) {
		this(wall, null);
	}

	/**
	 * Constructor
	 * @param wall
	 * @param targetPlan if null, select one from plan chooser
	 */
	public CloneWallCommand(Wall wall, Level targetPlan) {
		this.wall = wall;
		this.targetPlan = targetPlan;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(final PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		if (model.getLevelCount() > 1 && targetPlan == null) {
			Platform.dialogs.showLevelChooser(model, new DialogService.ItemChoiceCallback() {
				@Override
				public void onChoose(Level item) {
					controller.setTool(new CloneWallCommand(wall, item));
				}
			});
			return true;
		}

		if (targetPlan != null && targetPlan != plan) {
			plan = targetPlan;
			Room r;
			if (plan.getRoomCount() == 0) {
				// The square's corner is 200 less than the wall's midpoint on each axis, e.g.
				// owner offset 0, wall offset 100 and size 300 give x 50. The new room gets the
				// default room color and focus, as in AddRoomCommand.
				r = Room.createSquare(wall.getOwner().getOffsetX() + wall.getOffsetX() + wall.getSizeX() / 2 - 200,
						wall.getOwner().getOffsetY() + wall.getOffsetY() + wall.getSizeY() / 2 - 200, plan,
						CutRoomCommand.getExteriorWallThickness(controller, view.getUnit()));
				plan.addRoom(r);
				r.setColor(0, controller.document.getInt("defRoomColor", 14275757));
				controller.onFocus(true);
			} else {
				r = plan.rooms.get(0);
			}
			Wall clone = new Wall(wall, r, r.getOffsetX(), r.getOffsetY(), IdGenerator.DEFAULT);
			RoomAttachment.snapIntoRoom(clone, plan, Collections.emptySet());
			r.addWall(clone);
			plan.openings.invalidateFor(clone);
			// Both branches draw dimensions for the source wall, passed twice, rather than for the
			// copy.
			plan.drawDimensions(wall, wall);
			controller.applyTarget(HitResult.forWall(clone), true);
			// The view switches to the target level last, after the copy is selected.
			view.setPlan(model.selectLevel(plan.getId()), false);
		} else {
			BoundingBox bbox = wall.getBounds(model, plan);
			Room r = wall.getOwner();
			// The second argument is the owner's getOffsetX less the wall's view width and 10. For
			// example, a width of 30 lowers it by 40.
			Wall clone = new Wall(wall, r, r.getOffsetX() - bbox.getWidth() - 10, r.getOffsetY(), IdGenerator.DEFAULT);
			r.addWall(clone);
			plan.openings.invalidateFor(clone);
			plan.drawDimensions(wall, wall);
			controller.applyTarget(HitResult.forWall(clone), true);
		}

		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_stuff_clone;
	}
}
