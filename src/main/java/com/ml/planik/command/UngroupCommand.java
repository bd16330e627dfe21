/*
 * Breaks up a symbol group. The static ungroupSymbol calls removeAll with the level and then
 * removes the group through its plan. GroupCommand also uses it for groups left with one member.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Undo grouping of symbols.
 */
public final class UngroupCommand extends DefaultCommand {
    private final SymbolGroup group;
    
    public static void ungroupSymbol(Level level, SymbolGroup s) {
        // removeAll runs while the group is still in its plan; only then is the group itself
        // removed.
        s.removeAll(level);
        s.getPlan().removePoint(s);
    }

    public UngroupCommand(final SymbolGroup symbol) {
        this.group = symbol;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_ungroup;
    }

    @Override
    public boolean onPress(PlanController controller, Model model,
            Level level, PlanView view, HitResult[] t) {
        ungroupSymbol(level, group);
        // Clears the selection, since the selected group has just been removed.
        controller.applyTarget((HitResult) null, false);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_symbol_ungroup;
    }
}
