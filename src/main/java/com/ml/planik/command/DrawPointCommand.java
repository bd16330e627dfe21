/*
 * Places a wall element by dragging. It is either passed in with the grab point or, with the
 * no-argument constructor, created on press in the level's first room. A stored offset is added to
 * every pointer position. On click the layout is applied, and the element is made the controller's
 * target unless it is the selected tool.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class DrawPointCommand extends BaseInteractiveAction {

	private Wall point=null;
	private double offsetX;
	private double offsetY;
	private Connector mover;
	private Connector.MoveHistory moveState;

	public DrawPointCommand() {
	}

	public DrawPointCommand(Wall p, double x, double y) {
		this.point=p;
		// Origin minus pointer, added back in onDragEnd: with origin 30 and grab point 25, a drag
		// to 40 moves the origin to 45, so the element keeps its distance to the pointer.
		offsetX=p.originX-x;
		offsetY=p.originY-y;
	}

	@Override
	public boolean onClick(PlanController pc, Model model, Level l, PlanView c, double docX, double docY) {
		mover.applyLayout(l);
		com.ml.planik.model.Tool selected=c.getSelectedTool();
		if(selected != point) {
			pc.applyTarget(HitResult.forWall(point), false);
			point=null;
		}
		c.refresh(true);
		return true;
	}

	@Override
	public boolean onPress(PlanController pc, Model model, Level l, PlanView c, HitResult[] hitResults) {
		if(point==null) {
			if (l.getRoomCount() == 0) {
				pc.showMessage(R.string.plan_add_draw_no_rooms, true, new String[0]);
				return true;
			}
			Room r = l.rooms.get(0);
			point=new Wall(r, 0,0, pc.document);

			// For a new element the pointer is measured from the room's offset and shifted back by
			// half the element's length and thickness.
			offsetX= -r.getOffsetX()-point.length()/2;
			offsetY= -r.getOffsetY()-point.getThickness()/2;

			r.addWall(point);
		}
		moveState = new Connector.MoveHistory();
		mover = SnapMode.PlanActions.create(point, (WallPiece)null).attach(model, moveState, pc.document);

		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level l, PlanView c, double x, double y, int button, int subButton) {
		c.setOverlay(mover.dragTo(x+offsetX, y+offsetY, c.bounds));
		moveState.record(model, l);
		c.refresh(false);
		return false;
	}
}
