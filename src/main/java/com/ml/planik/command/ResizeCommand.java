/*
 * Changes one value of a shape, chosen by side, through scroll input. Press asks the shape for a
 * renderer and shows its overlay, and each scroll passes the value to that renderer. Update saves
 * a matched thickness as a default setting and may lock the wall size. It then renders and
 * attaches the shape to the plan with a resize action.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Shape;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.Line;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.filter.HitResult;

public final class ResizeCommand extends PointerCommand {
    private final Shape element;
    private final int side;
	private final int kind;
	private Shape.Renderer renderer;
	/**
	 * Stays negative until a scroll value matches the shape's current value at that side; only
	 * then does onUpdate save it as a default.
	 */
	private double thickness = -1;
	private boolean autoAdjust = true;
	
	public ResizeCommand(Shape element, int side) {
		this(element, side, side);
    }

    public ResizeCommand(Shape element, int side, int kind) {
        this.element = element;
        this.side = side;
        this.kind = kind;
    }

    /**
     * Only the four listed door types count as doors; any other type returns false.
     */
    public static boolean isDoor(Door o) {
        switch (o.getDoorType()) {
            case FOLDING_DOOR:
            case DOUBLE_FOLDING_DOOR:
            case DOOR:
            case DOUBLE_DOOR:
                return true;
        }
        return false;
    }

	@Override
	public void onUpdate(Level plan, PlanController controller) {
		if (thickness >= 0) {
            if (element instanceof Line || element instanceof CurveShape) controller.document.setFloat("defLineThickness", (float) thickness);
			if (element instanceof Wall && side == 1) controller.document.setFloat("wallThickness", (float) thickness);
			// With auto-adjust on and walls shown, a wall edited on side 0 gets its size locked.
			if (autoAdjust && ViewSettings.showWalls) {
				if (element instanceof Wall && side == 0)
					((Wall)element).setSizeLocked(true);
				if (element instanceof Wall2 && side == 0)
					((Wall2)element).setSizeLocked(true);
			}
		}
		// The renderer is created in onPress, so update must come after a press.
		renderer.render(plan);
		element.attachTo(plan, Tool.ToolAction.RESIZE);
	}
	
	public void setAutoAdjust(boolean autoAdjust) {
		this.autoAdjust = autoAdjust;
	}
	
	@Override
	public boolean isPersistent() {
	    return true;
	}

	@Override
	public boolean onKey(int keyCode) {
        // The command answers to the key code equal to its kind, which is the side unless the
        // three-argument constructor set it.
        return kind == keyCode;
	}
	
	@Override
	public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
	    renderer = element.createView(model, controller.document, side);
	    OpeningView ov = renderer.getOverlay();
	    if (ov != null) {
	        view.setLayerAt(ov);
	    }
        view.refresh(false);
        return false;
	}
	
	@Override
	public boolean onScroll(Model model, Level plan, PlanView view, PlanController controller, double value) {
		renderer.update(value, model, plan);
		if (GeometryUtils.isNearZero(value - element.getValueAt(side))) {
            this.thickness = value;
        }
		view.refresh(false);
		return false;
	}

	@Override
	public DoorMode getDoorMode() {
        return (element instanceof Door && isDoor((Door) element)) ? DoorMode.DOOR : DoorMode.YES;
	}

	@Override
	public boolean isRepeatable() {
		return element.isVisible();
	}
}
