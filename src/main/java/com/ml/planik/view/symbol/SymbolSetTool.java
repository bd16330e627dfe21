/*
 * Palette entry for a furniture type: it is flagged by the type's key and shown as that type's
 * symbol. A touch starts placement of that type at the touch point and returns true.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Shape;

class SymbolSetTool extends SymbolItem {
    protected final Shape.FurnitureType type;
    
    SymbolSetTool(Shape.FurnitureType action) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.type = action;
    }
    
    @Override
    public void apply(ItemBuilder builder) {
        builder.addFlag(type.key, true);
        builder.addSymbol(type, action);
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        controller.setTool(new FurniturePlaceTool(type, action, null, null, null, x, y));
        return true;
    }
}
