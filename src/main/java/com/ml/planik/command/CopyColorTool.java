/*
 * Copies the color slots of a source element, the scope of the hit this tool is built with, onto
 * each shape, room or label the user taps, and a second tap on the same element puts its own
 * colors back. The original colors sit in a static map keyed by element, so every instance shares
 * them. Both onUpdate and the activating onPress empty that map. After that, a later tap saves
 * fresh originals rather than restoring old ones.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NullElement;
import com.ml.planik.model.Room;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.util.HashMap;
import java.util.Map;

public final class CopyColorTool extends PointerCommand {
	private final com.ml.planik.model.Tool placeholder = new NullElement() {
	};

	private static final Map<com.ml.planik.model.Tool, int[]> savedColors = new HashMap<com.ml.planik.model.Tool, int[]>();
	private final com.ml.planik.model.Tool scope;
	private final HitResult hit;

	/**
	 * Saves all of the target's slots (getType is the count), then overwrites only as many slots
	 * as both elements have. For example, with a 3-slot target and a 2-slot source, slots 0 and 1
	 * take the source's values and slot 2 keeps its own.
	 */
	private void saveColors(com.ml.planik.model.Tool target) {
		int[] colors = new int[target.getType()];
		int i;
		for (i = 0; i < target.getType(); i++) {
			colors[i] = target.get(i);
		}

		savedColors.put(target, colors);

		for (i = 0; i < target.getType() && i < scope.getType(); i++) {
			target.put(i, scope.get(i));
		}

	}

	/**
	 * Does nothing if no originals were saved. Removing the entry makes the next tap on this
	 * element copy again.
	 */
	private void restoreColors(com.ml.planik.model.Tool target) {
		int[] colors = savedColors.get(target);
		if (colors == null)
			return;

		for (int i = 0; i < colors.length; i++)
			target.put(i, colors[i]);

		savedColors.remove(target);
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_action_picker;
	}

	// Toggles a tapped element between its own colors and the source's colors
	@Override
	public Outcome onPress(Model model, Level level, PlanView plan, PlanController pc,
			HitResult selectedHit) {
		if (selectedHit != null) {
			com.ml.planik.model.Tool tool = selectedHit.scope;

			// A hidden line counts as no hit.
			if (tool instanceof Line && ((Line) tool).isHidden())
				tool = null;

			if (tool != scope && (tool instanceof Shape || tool instanceof Room)) {
				if (savedColors.containsKey(tool)) {
					restoreColors(tool);
				}
				else {
					saveColors(tool);
				}
			}
			// A label takes colors only when the source is itself a label.
			if (tool != scope && scope instanceof StyledLabel && tool instanceof StyledLabel) {
				if (savedColors.containsKey(tool)) {
					restoreColors(tool);
				}
				else {
					saveColors(tool);
				}
			}
		}
		return Outcome.NOTFINISHED_HANDLED;
	}

	public CopyColorTool(HitResult hitTarget) {
		this.hit = hitTarget;
		this.scope = hit.scope;
	}

	@Override
	public void onUpdate(Level level, PlanController pc) {
		savedColors.clear();
	}

	@Override
	public boolean onPress(PlanController plan, Model model, Level level, PlanView view,
			HitResult[] result) {
		savedColors.clear();
		// The hit's accept command reselects the source without focus.
		result[0] = HitResult.forType(HitResult.HitType.COPY_COLOR, new NullElement(), new AcceptCommand() {
			@Override
			public boolean onPress(PlanController plan, Model model, Level level, PlanView view,
					HitResult[] result) {
				plan.applyTarget(hit, false);
				return true;
			}
		});
		// Returning false keeps the tool active.
		return false;
	}

	@Override
	public int getTitleRes() {
		return R.string.command_copyColor;
	}

	@Override
	public boolean isLocked() {
		return true;
	}
}
