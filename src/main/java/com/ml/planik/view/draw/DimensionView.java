package com.ml.planik.view.draw;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.ViewSettings;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Camera that reports the current level by its index, so the plan view knows which level it
 * highlights, and draws the given item highlighted.
 */
public class DimensionView extends PlanCamera {

    private final Tool highlighted;
    private final ArrayDoubleList path = new ArrayDoubleList();

    /**
     * @param highlighted item drawn highlighted, or null
     * @param mode        display mode, or null for the view's
     */
    public DimensionView(Tool highlighted, com.ml.planik.view.PlanView view, DisplayMode mode, Model model) {
        super(view, model, mode == null ? view.getDisplayMode() : mode);
        this.highlighted = highlighted;
    }

    @Override
    public int getLayer() {
        return model.getLevels().indexOf(model.getCurrentLevel());
    }

    @Override
    public void paint(Canvas2 canvas, Model.Unit unit, boolean unitChanged) {
        super.paint(canvas, unit, unitChanged);
        final Level level = model.getCurrentLevel();
        if (highlighted != null && level != null) {
            path.clear();
            highlighted.begin(model, level, getPanel(), path);
            // The camera's paint has restored the canvas to screen coordinates.
            canvas.save();
            getPanel().applyTo(canvas);
            canvas.setColor(ViewSettings.accentColor);
            view.drawPath(canvas, getPanel(), path);
            canvas.restore();
        }
    }
}
