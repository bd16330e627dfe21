/*
 * Palette entry shown with the curve icon under the curveshape flag; a touch installs the
 * placement tool built by FurniturePlaceTool.withOffset at the touch point.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.PlanController;
import com.ml.planik.view.IconCache;

public class SymbolsTool extends SymbolItem {
    SymbolsTool() {
        super("symbolsVisible", R.string.plan_symbolsHidden);
    }
    
    @Override
    public void apply(ItemBuilder builder) {
        builder.addFlag("curveshape", true);
        builder.addShape(IconCache.curveIcon());
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        controller.setTool(FurniturePlaceTool.withOffset(x, y));
        return true;
    }
}
