/*
 * Moves an existing piece of the plan by dragging it, with a Connector made on press, either as a
 * snap plan or as a plan-actions connection. Each drag moves the connector to the pointer plus the
 * grab offset, shows the result as the overlay and records the move. A click lays out the level
 * and ends persistence. onPress must succeed first.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class FurnitureDragTool extends BaseInteractiveAction {
	private boolean firstDrag = true;
	private boolean moved = false;
	private final Wall2 piece;
	private double offsetX;
	private double offsetY;
	private final boolean snapToGrid;
	private Connector.MoveHistory moveRecord;
	private Connector dragMover;

	public FurnitureDragTool(Wall2 target) {
		this(target, false, null);
	}

	/**
	 * The grab offset keeps the grabbed point fixed on the piece: origin (50,20) and grab (45,10)
	 * give offset (5,10), so a drag to (100,100) targets (105,110).
	 */
	public FurnitureDragTool(Wall2 target, boolean snap, Position grab) {
		piece = target;
		snapToGrid = snap;
		if (grab != null) {
			Position origin = target.offsetPoint(grab, false);
			offsetX = origin.x - grab.x;
			offsetY = origin.y - grab.y;
		}
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
		firstDrag = false;
		dragMover.applyLayout(level);
		if (moved) {
			view.setHoverTarget(piece);
		}
		view.refresh(true);
		return true;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view,
			HitResult[] hits) {
		dragMover = snapToGrid ? piece.handle.createSnapPlan(model) :
			piece.connect(null, true, null, null, SnapMode.PlanActions);
		// Without a connector the press returns true and no history is made.
		if (dragMover == null) {
			return true;
		}

		moveRecord = new Connector.MoveHistory();
		dragMover.attach(model, moveRecord, controller.document);
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int x0, int y0) {
		// Before the first move the overlay is set from the piece's neighbours, then replaced by
		// the drag result.
		if (!moved) {
			view.setOverlay(GeometryUtils.getPosition(piece.getNeighbours()));
		}
		moved = true;
		view.setOverlay(dragMover.dragTo(x + offsetX, y + offsetY, view.bounds));
		moveRecord.record(model, level);
		view.refresh(false);
		return false;
	}

	@Override
	public boolean isPersistent() {
		return firstDrag;
	}
}
