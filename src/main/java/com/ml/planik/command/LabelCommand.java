/*
 * A command that edits the label of one Labelled object through a text input dialog. onPress gets
 * the object from getTarget and opens the dialog prefilled with its current label. When the dialog
 * closes, the callback either stores the new label or reports a cancel to the optional
 * TextInputListener. Both paths end by calling controller.handleTouch(0.0, 0.0).
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Labelled;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.DialogService.InputOption;
import com.ml.planik.platform.DialogService.ResultCallback;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public class LabelCommand extends DefaultCommand {
	/**
	 * Optional hooks run from the dialog callback: onConfirm after the label is stored, onCancel
	 * when the dialog is dismissed.
	 */
	public interface TextInputListener {
		void onConfirm(String value, PlanController controller);
		void onCancel(PlanController controller);
	}

	private final Labelled target;
	private final String title;
	private final int inputType;
	private final int titleResId;
	private final boolean multiline;
	private final TextInputListener listener;
	/**
	 * Passed unchanged to showInput; the five-argument constructor leaves this as an empty varargs
	 * array.
	 */
	private final InputOption[] validators;

	public LabelCommand(Labelled target, String title, int titleResId, int inputType, boolean multiline) {
		// Binds null to listener, so only the label is updated and the validators array is empty.
		this(target, title, titleResId, inputType, multiline, null);
	}

	public LabelCommand(Labelled target, String title, int titleResId, int inputType, boolean multiline, TextInputListener listener, InputOption...validators) {
		this.target = target;
		this.title = title;
		this.titleResId = titleResId;
		this.inputType = inputType;
		this.listener = listener;
		this.validators = validators;
		this.multiline = multiline;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_label;
	}

	/**
	 * Returns the object fixed at construction; onPress reads its target only through this method,
	 * so a subclass can choose the target from the controller, model and level instead.
	 */
	public Labelled getTarget(PlanController controller, Model m,
			Level level) {
		return target;
	}

	@Override
	public boolean onPress(final PlanController controller, Model m,
			Level level, final PlanView view, HitResult[] hits) {
		final Labelled l = getTarget(controller, m, level);
		// With no target, no dialog opens and the press does nothing beyond returning false.
		if (l != null) {
			Platform.textCodec.showInput(title, l.getLabel(), inputType, validators, new ResultCallback<String>() {
				@Override
				public void onResult(String result) {
					l.setLabel(result);
					if (listener != null) {
						listener.onConfirm(result, controller);
					}
					// The listener runs before onChanged, so both see the label already stored.
					onChanged();
					view.refresh(true);
					controller.handleTouch(0.0, 0.0);
				}
				
				@Override
				public void onCancel() {
					if (listener != null) {
						listener.onCancel(controller);
					}
					controller.handleTouch(0.0, 0.0);
				}
				
			}, multiline);
		}
		return false;
	}

	@Override
	public int getTitleRes() {
		return titleResId;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	/**
	 * Empty hook that runs after a confirmed edit and before the view refresh.
	 */
	public void onChanged() {
		// override
	}
}
