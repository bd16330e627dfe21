/*
 * The default camera: its getLayer returns -1, meaning the current level.
 */
package com.ml.planik.view.draw;

import com.ml.planik.model.Model;
import com.ml.planik.view.DisplayMode;

/**
 * The default camera: shows the current level.
 */
public class PlanCamera extends AnimatedView {

    public PlanCamera(com.ml.planik.view.PlanView view, Model model, DisplayMode mode) {
        super(view, model, mode);
        // Without a plan view no painter is added here; bind adds one later when it finds none.
        if (view != null) {
            addLayer(new PlanView(view, model, mode));
        }
    }

    @Override
    public int getLayer() {
        return -1;
    }
}
