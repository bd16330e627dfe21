/*
 * A command that pastes the element held by Platform.planStore into the plan at the centre of the
 * visible view. onPress converts the screen centre to model coordinates, loads the element, and
 * places it according to its runtime type: styled label, furniture shape, room or whole level.
 * Each branch moves the item and selects it through controller.applyTarget. A level is instead
 * added to the model as a new plan. If the loaded value matches none of these types, only the view
 * refresh runs.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.model.XmlElement;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class PasteCommand2 extends DefaultCommand {
	/**
	 * Passed to every planStore.load call as the rule for building the pasted element.
	 */
	private final IdGenerator pickRule = new IdGenerator.ConfigLoader();

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_content_paste;
	}

	@Override
	public boolean onPress(PlanController controller, Model m,
			Level level, PlanView view, HitResult[] hits) {
		// Half the surface width and height gives the screen centre, which is then projected into
		// model coordinates.
		Position ll = view.getProjection().toModel(view.surface.getWidth() / 2,
				view.surface.getHeight() / 2);
		final double worldX = ll.x;
		final double worldY = ll.y;

		final XmlElement pasted = Platform.planStore.load(m, pickRule);
		if (pasted instanceof StyledLabel) {
			final StyledLabel styledLabel = (StyledLabel) pasted;
			styledLabel.dragTo(worldX, worldY);
			// After the move, the label is attached to the room that attachToNearest picks, using
			// the view's model padding.
			RoomLabelAction.attachToNearest(styledLabel, level, view.getModelPadding());
			controller.applyTarget(HitResult.forLabel(styledLabel), false);
		}
		else if (pasted instanceof Shape) {
			final Shape shape = (Shape) pasted;
			shape.dragTo(worldX, worldY);
			// The geometry is recomputed after the move and before snapToRoom, so the snap works
			// from the new position.
			shape.updateGeometry();
			FurniturePlaceTool.snapToRoom(shape, level);
			shape.attachTo(level, ToolAction.CLONE_FURNITURE);
			view.showPreview(shape.area, 2.0);
			controller.applyTarget(HitResult.forFurniture(shape, 0.0), false);
		}
		else if (pasted instanceof Room) {
			final Room room = (Room) pasted;
			// The offset is subtracted so the room's offset point lands on the centre; for
			// example, centre (500, 300) and offset (100, 50) pass (400, 250).
			CloneRoomCommand.moveRoom(room, m, level, view, worldX - room.getOffsetX(), worldY - room.getOffsetY());
			view.showPreview(room
					.getBounds(m, level), 0.5);
			controller.applyTarget(HitResult.forRoom(room), false);
		}
		else if (pasted instanceof Level) {
			final Level pastedLevel = (Level) pasted;
			// The index is set to Integer.MAX_VALUE before addLevel receives the level.
			pastedLevel.setIndex(Integer.MAX_VALUE);
			for (final Dimension d : pastedLevel.dimensions) {
				// Every dimension of the pasted level is marked dirty before the level joins the
				// model.
				d.markDirty();
			}
			view.setPlan(m.addLevel(pastedLevel, true), true);
			controller.onFocus(true);
			controller.undo();
		}
		view.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.clip_paste;
	}
}
