/*
 * Palette entry for a text label entry: it shows the entry's text and icon. A touch starts
 * furniture placement of that entry at the touch point and returns true.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Line;
import com.ml.planik.view.IconCache;

public class LabelTool extends SymbolItem {
    private final Line.Entry label;

    LabelTool(Line.Entry label) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.label = label;
    }

    @Override
    public void apply(ItemBuilder builder) {
        builder.addLabel(label.text);
        builder.addShape(IconCache.textShapeIcon(label));
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        controller.setTool(new FurniturePlaceTool(null, null, null, label, x, y));
        return true;
    }
}
