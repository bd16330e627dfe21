/*
 * Moves one handle of a wall element by dragging. onPress must run first: it creates a fresh move
 * history, attaches a snapping connector for the element and handle, limits the view's layers to
 * that element and starts camera movement. Each drag end moves the connector to the pointer, shows
 * the snapped position as an overlay and records the step, and the click applies the connector's
 * layout to the level.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Wall;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Drags a handle of a wall element.
 */
public final class DragCommand extends BaseInteractiveAction {

	private final Wall point;
	private final Wall.Corner handle;

	/**
	 * Null until onPress; onClick and onDragEnd use it without a null check.
	 */
	private Connector mover;
	private Connector.MoveHistory moveState;

	public DragCommand(Wall p, Wall.Corner handle) {
		this.point=p;
		this.handle=handle;
	}

	@Override
	public boolean onClick(PlanController pc, Model model, Level l, PlanView c, double docX, double docY) {
		c.moveCamera(false, true);
		mover.applyLayout(l);
		return false;
	}

	@Override
	public boolean onPress(PlanController pc, Model model, Level l, PlanView c, HitResult[] hitResults) {

		moveState = new Connector.MoveHistory();
		mover = SnapMode.PlanActions.create(point, handle).attach(model, moveState, pc.document);

		c.setLayers(GeometryUtils.toViews(new PlanPart[]{point}));
		c.moveCamera(true, false);
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level l, PlanView c, double x, double y, int button, int clickCount) {
		c.setOverlay(mover.dragTo(x, y, c.bounds));
		moveState.record(model, l);
		c.refresh(false);
		return false;
	}
}
