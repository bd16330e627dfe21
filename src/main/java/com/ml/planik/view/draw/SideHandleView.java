package com.ml.planik.view.draw;

import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.hover.HoverView;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Hover outline of a background image being scaled: the image's frame and the scale line across
 * it, or only the end of the line that is dragged.
 */
public class SideHandleView extends HoverView {

    /** The end of the scale line being dragged. */
    public enum HandleSide {
        LEFT, RIGHT
    }

    private final PlanView view;
    private final ImageSymbol image;
    private final Dimension scaleLine;
    private HandleSide side;

    /**
     * @param mode the display mode of the view; the outline is drawn in the view's overlay style
     */
    public SideHandleView(Model model, PlanView view, ImageSymbol image, Dimension scaleLine, DisplayMode mode) {
        this.view = view;
        this.image = image;
        this.scaleLine = scaleLine;
    }

    public void setSide(HandleSide side) {
        this.side = side;
        view.refresh(false);
    }

    /** Back to outlining the whole image and line. */
    public void resetSide() {
        setSide(null);
    }

    @Override
    public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList path) {
        if (side != null) {
            // A single point is drawn as a small square.
            final boolean left = side == HandleSide.LEFT;
            path.add(left ? scaleLine.sideA.getX() : scaleLine.sideB.getX());
            path.add(left ? scaleLine.sideA.getY() : scaleLine.sideB.getY());
            return;
        }
        final double hw = image.getMarginX() / 2, hh = image.getMarginY() / 2;
        final double x = image.getX(), y = image.getY();
        path.add(x - hw);
        path.add(y - hh);
        path.add(x + hw);
        path.add(y - hh);
        path.add(x + hw);
        path.add(y + hh);
        path.add(x - hw);
        path.add(y + hh);
        // The frame is closed, then the scale line is drawn open.
        path.add(Double.MAX_VALUE);
        path.add(scaleLine.sideA.getX());
        path.add(scaleLine.sideA.getY());
        path.add(-Double.MAX_VALUE);
        path.add(scaleLine.sideB.getX());
        path.add(scaleLine.sideB.getY());
    }
}
