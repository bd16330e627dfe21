/*
 * Lets the user drag and rotate the background image through a handle placed at the image
 * position. Dragging the handle moves the image, and the angle path both moves it and sets its
 * angle. On press the background is forced visible, and the old hidden flag is stored so the
 * update step can put it back.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;

public class BackgroundPositionCommand extends HandleDragCommand {
    private final ImageSymbol background;
    private boolean previouslyShown;

    public BackgroundPositionCommand(ImageSymbol background) {
        this.background = background;
    }

    @Override
    protected double computeAngle(double angle, double x, double y, double initialX, double initialY) {
        background.dragTo(x, y);
        background.setAngle(angle);
        return angle;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_action_position;
    }

    @Override
    protected void dragHandle(double initialX, double initialY, double x, double y) {
        background.dragTo(x, y);
    }

    @Override
    protected double getInitialAngle() {
        return background.getAngle();
    }

    @Override
    public void onUpdate(Level plan, PlanController controller) {
    	// Writes back the hide-background flag saved in onPress; until onPress has run, the stored
    	// value is false.
    	plan.building.setHideBackground(previouslyShown);
    	super.onUpdate(plan, controller);
    }
    
    @Override
    protected void getHandlePosition(double[] pos, boolean toEdit) {
        pos[0] = background.getX();
        pos[1] = background.getY();
    }

    @Override
    protected boolean isDragAllowed(Viewport vp) {
        return background.isVisibleIn(vp);
    }

    @Override
    public int getTitleRes() {
        return R.string.command_background_position;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level plan, PlanView view,
            HitResult[] info) {
        super.onPress(controller, model, plan, view, info);
        // Replaces the hit result set by the superclass with one holding only an accept command,
        // which syncs platform state when pressed.
        info[0] = new HitResult(0, HitResult.HitType.BACKGROUND, background, new AcceptCommand() {

            @Override
            public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
                Platform.resources.syncState(controller);
                return true;
            }
        });
        // Saved after super.onPress and before the flag is cleared, so onUpdate can restore the
        // value the user had.
        previouslyShown = model.getHideBackground();
        model.setHideBackground(false);

        view.refresh(false);
        return false;
    }
}
