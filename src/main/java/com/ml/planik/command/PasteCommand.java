/*
 * Pastes a copied element from its XML text. onPress parses the text, places the result and picks
 * a delegate tool: a room goes to CutRoomCommand, a furniture shape to FurniturePlaceTool and a
 * label to RoomLabelAction. It then forwards the press to that delegate. All later events and the
 * persistent flag go to the delegate, so every other method needs onPress to have set it first.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.XmlElement;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

import java.io.ByteArrayInputStream;

/**
 * Command for pasting a copied element.
 */
public final class PasteCommand extends BaseInteractiveAction {

	private final double x, y;
	private final String fileName;
	private final String text;
	private Tool delegate;

	public PasteCommand(String text, double x, double y, String fileName) {
		this.text=text;
		this.x=x;
		this.y=y;
		this.fileName=fileName;
	}

	@Override
	public boolean onClick(PlanController pc, Model model, Level floor, PlanView c, double docX, double docY) {
		return delegate.onClick(pc, model, floor, c, docX, docY);
	}

	@Override
	public boolean onPress(PlanController pc, Model model, Level floor, PlanView c, HitResult[] hitResults) {
		XmlElement el=LevelLoader.loadModel(new ByteArrayInputStream(text.getBytes()), model, new IdGenerator.ConfigLoader());
		if (el instanceof Room) {
			Room r = (Room)el;
			double[] dest = AddRoomCommand.computeBounds(model, floor, c, true);
			BoundingBox bounds = r.getBounds(model, floor);
			// Moves the room so that the minimum corner of its bounds lands on dest; offset 10,
			// minX 4 and dest 50 give offset 56 and minX 50.
			r.dragTo(r.getOffsetX() - bounds.getMinX() + dest[0], r.getOffsetY() - bounds.getMinY() + dest[1]);
			// The drag origin is the centre of the placed bounds, matching how CutRoomCommand sets
			// it for rooms it creates itself.
			delegate=new CutRoomCommand(r, dest[0]+bounds.getWidth()/2, dest[1]+bounds.getHeight()/2);
			// A single furniture piece with a non-blank tag is enough to mark the level's openings
			// dirty, so the loop stops there.
			for(Shape s:r.getFurniture()) {
				if(!GeometryUtils.isBlank(s.getTag())) {
					floor.openings.markDirty();
					break;
				}
			}
		} else if (el instanceof Shape) {
			Shape shape = (Shape)el;
			if (!GeometryUtils.isBlank(fileName)) {
				shape.setCustomName(fileName);
			}
			// Shapes and labels go to the paste point, while rooms go to the free space that
			// computeBounds returns.
			shape.dragTo(x, y);
			shape.updateGeometry();
			delegate = new FurniturePlaceTool(shape, x, y, true);
			if (!GeometryUtils.isBlank(shape.getTag())) {
				floor.openings.markDirty();
			}
		} else if (el instanceof StyledLabel) {
			StyledLabel label = (StyledLabel)el;
			label.dragTo(x, y);
			delegate = new RoomLabelAction(label, new Position(x, y));
		} else {
			// Any other parsed type ends the command here, before a delegate exists.
			return true;
		}
		return delegate.onPress(pc, model, floor, c, hitResults);
	}

	@Override
	public boolean draw(Canvas2 c, Viewport viewport, DisplayMode mode) {
		return delegate.draw(c, viewport, mode);
	}

	@Override
	public boolean onDragEnd(Model model, Level floor, PlanView c, double x, double y, int button, int clickCount) {
		return delegate.onDragEnd(model, floor, c, x, y, button, clickCount);
	}

	@Override
	public boolean isPersistent() {
		return delegate.isPersistent();
	}
}
