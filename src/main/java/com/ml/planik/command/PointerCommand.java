/*
 * Base for commands that follow the pointer, starting with a zero anchor. Each drag sets the
 * anchor to the screen position minus the camera offset, cut to int. Click and drag end run the
 * parent's handling but always return false. It reacts only to the ANY and VALUE triggers and
 * always reports editing.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;

public abstract class PointerCommand extends DragAction {
	public PointerCommand() {
		super(0, 0);
	}

	public void updateOffset(int pointerX, int pointerY, PlanView c) {
		anchorX = pointerX - (int) c.camera.getOffsetX();
		anchorY = pointerY - (int) c.camera.getOffsetY();
	}

	@Override
	public boolean onEvent(Tool.Trigger button) {
		return button == Tool.Trigger.ANY || button == Tool.Trigger.VALUE;
	}

	@Override
	public final boolean isEditing() {
		return true;
	}

	@Override
	public boolean onDrag(Model model, Level floor, PlanView c, double x, double y, int screenX, int screenY) {
		updateOffset(screenX, screenY, c);
		return false;
	}

	@Override
	public boolean onClick(PlanController pointerListener, Model model, Level floor, PlanView c, double docX, double docY) {
		super.onClick(pointerListener, model, floor, c, docX, docY);
		return false;
	}

	@Override
	public boolean onDragEnd(Model model, Level floor, PlanView c, double pointerX, double pointerY, int button, int subButton) {
		super.onDragEnd(model, floor, c, pointerX, pointerY, button, subButton);
		return false;
	}
}
