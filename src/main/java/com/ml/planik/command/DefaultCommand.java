/*
 * Base command whose pointer handlers give fixed answers and which reports itself as not
 * persistent. The commands built on it here mostly add onPress, an icon and a title.
 */
package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;

/**
 * Base for commands with fixed default responses to pointer events
 */
public abstract class DefaultCommand extends NoOpMode {

    @Override
    public boolean isPersistent() {
        return false;
    }
    
    @Override
    public boolean onClick(PlanController controller, Model model, Level level, PlanView view,
            double modelX, double modelY) {
        // Clicks, drag ends and drags are not acted on: click and drag end answer true, and drag
        // answers false.
        return true;
    }      
    
    @Override
    public boolean onDragEnd(Model model, Level level, PlanView view,
            double modelX, double modelY, int screenX, int screenY) {
        return true;
    }
    
    @Override
    public boolean onDrag(Model model, Level level, PlanView view,
            double modelX, double modelY, int screenX, int screenY) {
        return false;
    }
}
