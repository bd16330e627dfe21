/*
 * Palette entry for an area style: apply shows a flag under the style's key and the style's icon.
 * A touch switches the controller to furniture placement with that style at the touch point and
 * returns true.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Line;
import com.ml.planik.view.IconCache;

public class AreaTool extends SymbolItem {
    private final Line.Style area;

    AreaTool(Line.Style area) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.area = area;
    }

    @Override
    public void apply(ItemBuilder builder) {
        builder.addFlag(area.getKey(), true);
        builder.addShape(IconCache.shapeStyleIcon(area));
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        controller.setTool(new FurniturePlaceTool(null, null, area, null, x, y));
        return true;
    }
}
