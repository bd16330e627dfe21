/*
 * Lets the user pick a fill pattern for a shape, then ends the command. onPress opens a picker
 * with the shape's hatch types and current hatch. Both callbacks set applied before calling
 * handleTouch, and once applied is set, onClick refreshes the view and returns true instead of the
 * default handling. A chosen pattern is set on the shape, the shape is invalidated, and the
 * pattern's code is saved as the document's default hatch.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.FillPattern;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.DialogService;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class HatchCommand extends PointerCommand {
	private final Shape plan;
	private final FillPattern[] hatches;
	private boolean applied;

	public HatchCommand(Shape plan) {
		this.plan = plan;
		// The list of choices is read once, at construction.
		this.hatches = plan.getHatchTypes();
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_dash;
	}

	@Override
	public boolean onClick(final PlanController controller, Model ab1, Level w1,
			PlanView c_, double b_, double x) {
		if (applied) {
			c_.refresh(true);
			return true;
		} else {
			return super.onClick(controller, ab1, w1, c_, b_, x);
		}
	}

	@Override
	public boolean onPress(final PlanController controller, Model ab1, Level w1,
			PlanView c_, HitResult[] b_s) {
		Platform.textCodec.pick(hatches, plan.getHatch(), new DialogService.ResultCallback<FillPattern>() {
			
			@Override
			public void onCancel() {
				// A cancel also marks the command as applied, so it ends the same way as a choice.
				applied = true;
				controller.handleTouch(0.0, 0.0);
			}
			
			@Override
			public void onResult(FillPattern r) {
				applied = true;
				plan.setHatch(r);
				plan.invalidate();
				// Save default hatch
				controller.document.setString("defHatch", r.code);
				controller.handleTouch(0.0, 0.0);
			}
		});
		// The picker answers through the callbacks, so the press itself returns false.
		return false;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_hatch;
	}
}
