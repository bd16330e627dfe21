package com.ml.planik.command;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

/**
 * Default interactive action: it is not persistent, a press does nothing and reports false, and a
 * click forces a full refresh and reports it handled. Subclasses override only the steps they
 * need.
 */
public abstract class BaseInteractiveAction extends NoOpMode {

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean onPress(PlanController ctx, Model doc, Level p, PlanView view, HitResult[] hit) {
        return false;
    }

    @Override
    public boolean onClick(PlanController act, Model doc, Level p, PlanView view, double x, double y) {
        view.refresh(true);
        return true;
    }
}
