/*
 * Command that mirrors one shape and reattaches it to the level. The icon follows the direction
 * chosen at construction; the vertical case toggles the shape's Y mirror flag, and in every case
 * the shape is then invalidated, attached to the level with the MIRROR action, and the view is
 * refreshed.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Mirror a shape.
 */
public final class MirrorCommand extends DefaultCommand {

	private final Shape shape;
	private final boolean horizontal;

	/**
	 * Create new mirror command.
	 * 
	 * @param horizontal
	 *            true for horizontal, false for vertical.
	 */
	public MirrorCommand(final Shape shape, final boolean horizontal) {
		super();
		this.shape = shape;
		this.horizontal = horizontal;
	}

	@Override
	public int getIconRes() {
		return horizontal ? R.drawable.ic_action_flipx : R.drawable.ic_action_flipy;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level level, PlanView planView, HitResult[] selection) {
		if (horizontal) {
			shape.reset();
		} else {
			shape.setMirrorY(!shape.isMirrorY());
		}
		shape.invalidate();
        shape.attachTo(level, com.ml.planik.model.Tool.ToolAction.MIRROR);
		planView.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_mirror;
	}
	
}
