/*
 * Drags a door sash through a plan-actions Connector that each press creates along with a new move
 * history. Each drag moves the connector to the pointer within the view bounds, shows the result
 * as the overlay and records the move. A click only refreshes the view, and the tool never
 * persists.
 */
package com.ml.planik.command;

import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class PathMoveTool extends NoOpMode {
	private final Door.Sash sourceHandle;
	private Connector planMover;
	private Connector.MoveHistory moveRecord;

	public PathMoveTool(Door.Sash targetSash) {
		sourceHandle = targetSash;
	}

	@Override
	public boolean onClick(PlanController controller, Model model, Level level, PlanView view, double x, double y) {
		view.refresh(true);
		return true;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView view,
			HitResult[] hits) {
		moveRecord = new Connector.MoveHistory();
		// onDragEnd relies on the connector and history set here.
		planMover = SnapMode.PlanActions.createPreview(sourceHandle, null, null).attach(model, moveRecord, controller.document);
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int x0, int y0) {
		view.setOverlay(planMover.dragTo(x, y, view.bounds));
		moveRecord.record(model, level);
		view.refresh(false);
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

}
