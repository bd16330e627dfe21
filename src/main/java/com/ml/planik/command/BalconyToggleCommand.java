/*
 * Toggles a room between balcony and ordinary room. Each press applies the stored flag, then flips
 * it so the next press applies the opposite.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class BalconyToggleCommand extends DefaultCommand {
    private final Room element;
	private boolean balcony;

	public BalconyToggleCommand(Room element, boolean balcony) {
        this.element = element;
        this.balcony = balcony;
    }

	@Override
	public int getIconRes() {
		// The icon shows the value the next press will apply, not the room's current state.
		return balcony ? R.drawable.ic_action_balcony : R.drawable.ic_action_wall;
	}

	@Override
    public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
        element.setBalcony(balcony);
        balcony = !balcony;
        view.refresh(true);
        return true;
    }

	@Override
	public int getTitleRes() {
		return R.string.command_roomType_balcony;
	}
}
