package com.ml.planik.view.symbol;

import com.ml.planik.command.PlanController;
import com.ml.planik.attach.strategy.Attachable;

public abstract class SymbolItem {
    public final String name;
    public final int sectionId;
    /**
     * Null until setAction is called. Subclasses pass it unchanged to the builder.
     */
    Attachable action;

    protected SymbolItem(String name, int sectionId) {
        this.name = name;
        this.sectionId = sectionId;
    }

    /**
     * Sets action
     *
     * @return this for chaining
     */
    SymbolItem setAction(Attachable action) {
        this.action = action;
        return this;
    }

    public abstract void apply(ItemBuilder builder);

    /**
     * Called when this item is selected.
     *
     * @return true if this callback handled the selection. Default is false.
     */
    public boolean onSelect(PlanController controller) {
        return false;
    }

    /**
     * Called when the canvas is touched.
     *
     * @return true if this callback processed the event. Default is false.
     */
    public boolean onTouch(PlanController controller, double x, double y) {
        return false;
    }
}
