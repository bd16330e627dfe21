/*
 * Palette entry for a door type: apply shows its formatted label and icon, and a touch installs a
 * WallSnapMoveTool for that type.
 */
package com.ml.planik.view.symbol;

import com.ml.planik.command.PlanController;
import com.ml.planik.command.WallSnapMoveTool;
import com.ml.planik.model.Door;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.IconCache;

public class CurveTool extends SymbolItem {
    private final Door.Type curve;

    CurveTool(Door.Type curve) {
        super(null, 0);
        this.curve = curve;
    }
    
    @Override
    public void apply(ItemBuilder builder) {
        builder.addLabel(Platform.resources.format(curve.labelRes));
        builder.addShape(IconCache.iconFor(curve));
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        // The touch coordinates are not used; the new tool gets only the type.
        controller.setTool(new WallSnapMoveTool(curve));
        return true;
    }
}
