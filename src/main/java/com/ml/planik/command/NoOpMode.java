/*
 * Abstract Tool that answers every method with a neutral default, so a subclass overrides only
 * what it handles. onFinish, fillToolbar, onEvent, draw and isActive accept with true; the key,
 * scroll and drag handlers and the state queries decline with false. Resource ids are 0, the
 * handle queries give null, rendering is QUICK and doors get DoorMode.NO.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.PlanView.RenderMode;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.filter.HitResult.HitType;
import com.ml.planik.view.filter.HitResult.ItemFilter;

/**
 * Base class with default implementations of all {@link Tool} methods.
 */
abstract class NoOpMode implements Tool {

	@Override
	public int getIconRes() {
		return 0;
	}

	@Override
	public boolean onFinish(PlanController controller, Model model, Level level, PlanView plan) {
		return true;
	}

	@Override
	public boolean onKey(int code) {
		return false;
	}

	@Override
	public boolean resetCursor(PlanController controller) {
		// The one default with a side effect: a touch at 0,0 is sent to the controller before true
		// is returned.
		controller.handleTouch(0, 0);
		return true;
	}

	@Override
	public boolean fillToolbar(PlanController controller, HitResult[] selectedItems) {
		return true;
	}

	@Override
	public boolean onEvent(Trigger trigger) {
		return true;
	}

	@Override
	public boolean onScroll(Model model, Level level, PlanView plan, PlanController controller, double arc) {
		return false;
	}

	@Override
	public boolean draw(Canvas2 c, Viewport view, DisplayMode mode) {
		return true;
	}

	@Override
	public Outcome onPress(Model model, Level level, PlanView plan, PlanController controller, HitResult closest) {
		// Reports the press as neither finishing the tool nor handled.
		return Outcome.NOTFINISHED_NOTHANDLED;
	}

	@Override
	public boolean onDrag(Model model, Level level, PlanView plan, double x, double y, int pointerID, int button) {
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level level, PlanView plan, double x, double y, int xRel, int yRel) {
		return false;
	}

	@Override
	public void onUpdate(Level level, PlanController loop) {
		// No op
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public ItemFilter getHandleKind() {
		// Both handle queries return null rather than an empty value unless a subclass overrides
		// them.
		return null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public int getTitleRes() {
		return 0;
	}

	@Override
	public boolean isEditing() {
		return false;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public RenderMode getRenderMode() {
		return RenderMode.QUICK;
	}

	@Override
	public HitType[] getHandles() {
		return null;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public DoorMode getDoorMode() {
		return DoorMode.NO;
	}

	@Override
	public boolean isLocked() {
		return false;
	}
}
