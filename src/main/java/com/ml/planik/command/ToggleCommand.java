/*
 * Turns the display of structure or openings on and off for a target. Each kind pairs an icon and
 * title with the target's getter and setter. Pressing reads whether the kind is shown and writes
 * the opposite, and the checked state mirrors whether it is shown.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class ToggleCommand extends DefaultCommand {
	/**
	 * The setters receive the preferences, which are the controller's document when called from
	 * onPress.
	 */
	public interface Toggleable {
		boolean isStructureHidden();
		boolean isOpeningsHidden();
		void setStructureHidden(boolean value, Preferences preferences);
		void setOpeningsHidden(boolean value, Preferences preferences);
	}
	
	public enum ToggleKind {
	    STRUCTURE(R.drawable.ic_action_wall, R.string.command_setDimParam_structure) {

            @Override
            void apply(Toggleable settings, boolean newValue, Preferences preferences) {
                // newValue means shown, so it is inverted before being stored as the hidden flag.
                settings.setStructureHidden(!newValue, preferences);

            }

            @Override
            boolean isSet(Toggleable settings) {
                return !settings.isStructureHidden();
            }
        },

	    DOORS(R.drawable.ic_window, R.string.command_setDimParam_openings) {

            @Override
            void apply(Toggleable settings, boolean newValue, Preferences preferences) {
                settings.setOpeningsHidden(!newValue, preferences);
            }

            @Override
            boolean isSet(Toggleable settings) {
                return !settings.isOpeningsHidden();
            }
        },

	    ;

        private final int iconRes;
        private final int titleRes;

        ToggleKind(int icon, int title) {
            this.iconRes = icon;
            this.titleRes = title;
        }

        abstract void apply(Toggleable settings, boolean newValue, Preferences preferences);
        abstract boolean isSet(Toggleable settings);
    }
	
	
	private final ToggleKind kind;
	private final Toggleable target;

	public ToggleCommand(Toggleable target, ToggleKind kind) {
		this.target = target;
		this.kind = kind;
	}

	@Override
	public int getIconRes() {
	    return kind.iconRes;
	}
	
	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
	    // For example, with structure hidden, isSet is false, so apply gets true and stores hidden
	    // as false.
	    kind.apply(target, !kind.isSet(target), controller.document);
		view.refresh(true);
		return true;
	}

	@Override
	public int getTitleRes() {
		return kind.titleRes;
	}

	@Override
	public boolean isChecked() {
		return kind.isSet(target);
	}
}
