/*
 * Palette entry for a label frame style, flagged by its default text and filled state and shown
 * with a text-style icon.
 */
package com.ml.planik.view.symbol;

import com.baas.tg302.R;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.RoomLabelAction;
import com.ml.planik.label.StyledLabel.FrameStyle;
import com.ml.planik.view.IconCache;

public class DescriptionTool extends SymbolItem {
    private final FrameStyle description;

    DescriptionTool(FrameStyle description) {
        super("descriptions", R.string.plan_labelsHidden);
        this.description = description;
    }
    
    @Override
    public void apply(ItemBuilder builder) {
        builder.addFlag(description.getDefaultText(), description.isFilled());
        builder.addShape(IconCache.fromTextStyle(description));
    }
    @Override
    public boolean onTouch(PlanController controller, double x, double y) {
        // A touch starts a RoomLabelAction with this style at the touch point and returns true.
        controller.setTool(new RoomLabelAction(description, x, y));
        return true;
    }
}
