/*
 * Clones a dimension and shifts the copy right of the original by the original's width plus 10.
 * The width comes from a box spanning the source's points for indices 3 and 0. The copy is moved
 * through onPointer from a snapshot at (0,0), then added to the level's dimensions and selected.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class CloneStuffCommand extends DefaultCommand {
	private final Dimension source;

	public CloneStuffCommand(Dimension source) {
		this.source = source;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_clone;
	}

	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] scopes) {
		BoundingBox bb = new BoundingBox();
		bb.includePoint(source.getX(3), source.getY(3));
		bb.includePoint(source.getRight(3), source.getBottom(3));
		bb.includePoint(source.getX(0), source.getY(0));
		bb.includePoint(source.getRight(0), source.getBottom(0));
		Dimension copy = new Dimension(source, plan, IdentityScale.INSTANCE, IdGenerator.DEFAULT);
		// A box from x 40 to 160 has width 120, so the copy is dragged 130 along x and 0 along y.
		copy.onPointer(copy.createSnapshot(0, 0), 10 + bb.getWidth(), 0);
		plan.dimensions.add(copy);
		controller.applyTarget(HitResult.forDimension(copy, 0), false);
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_stuff_clone;
	}
}
