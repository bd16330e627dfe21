package com.ml.planik.view.draw;

import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.ElementFilter;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera of a plan view: pan and scale, the projection they give, the selected item, and the
 * painters that draw the level. A short slide animates the plan into place after a fit.
 */
public abstract class AnimatedView {

    /** Set while animations are turned off; animate then finishes at once. */
    public static boolean animationsDisabled;

    private static final long ANIMATION_MILLIS = 250;

    /** The plan view this camera is set on; null until then when none was given. */
    protected com.ml.planik.view.PlanView view;
    protected final Model model;
    protected final DisplayMode mode;
    private final Viewport panel = new Viewport();
    private final List<PlanView> layers = new ArrayList<PlanView>();
    private double panX, panY;
    private double scale = 1;
    private Tool selection;
    private boolean moved;
    private long animationStart = -1;
    private double animationDistance;
    private double animatedOffset;
    private Runnable afterAnimation;
    private BoundingBox lastDrawing;
    private BoundingBox centred;

    protected AnimatedView(com.ml.planik.view.PlanView view, Model model, DisplayMode mode) {
        this.view = view;
        this.model = model;
        this.mode = mode;
    }

    /**
     * Binds a camera made without a plan view to the view it is set on; a camera without painters
     * then gets the level painter.
     */
    public void bind(com.ml.planik.view.PlanView target) {
        if (view == null) {
            view = target;
            if (layers.isEmpty()) {
                addLayer(new PlanView(target, model, mode));
            }
        }
    }

    /** The projection from model to screen coordinates. */
    public Viewport getPanel() {
        return panel;
    }

    public double getPanX() {
        return panX;
    }

    public double getPanY() {
        return panY;
    }

    /** Same as {@link #getPanX()}. */
    public double getOffsetX() {
        return panX;
    }

    /** Same as {@link #getPanY()}. */
    public double getOffsetY() {
        return panY;
    }

    public void setPan(double x, double y) {
        // A pending tool's press pans to the pan cut to whole pixels: no move that drops the tap.
        moved |= Math.abs(x - panX) >= 1 || Math.abs(y - panY) >= 1;
        panX = x;
        panY = y;
    }

    /** Same as {@link #setPan(double, double)}. */
    public void pan(double x, double y) {
        setPan(x, y);
    }

    /** Scale in screen pixels per model unit. */
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        moved |= scale != this.scale;
        this.scale = scale;
    }

    /** True when the pan moved by a pixel or more, or the scale changed, since the last paint. */
    public boolean hasMoved() {
        return moved;
    }

    public boolean isAnimating() {
        return animationStart >= 0;
    }

    /**
     * Vertical offset of the slide animation, in pixels. The projection is laid out again each time
     * it changes, so a screen point plus this offset falls where the plan comes to rest.
     */
    public double getAnimatedOffset() {
        return animatedOffset;
    }

    /**
     * Slides the plan into place, after refitting it when fitPlan is set; after runs when the
     * animation ends.
     */
    public void animate(boolean fitPlan, com.ml.planik.view.PlanView target, Runnable after) {
        if (fitPlan) {
            target.resetViewport();
        }
        if (animationsDisabled) {
            animationStart = -1;
            animatedOffset = 0;
            target.refresh(false);
            if (after != null) {
                after.run();
            }
            return;
        }
        animationDistance = target.surface.getHeight() / 8.0;
        animatedOffset = animationDistance;
        target.updateViewport();
        afterAnimation = after;
        animationStart = System.currentTimeMillis();
        // The slide steps in paint, which a cached picture of the view would skip: drop it first.
        target.surface.refreshCanvas(false);
        target.surface.invalidate();
    }

    private void stepAnimation() {
        if (animationStart < 0) {
            return;
        }
        final double t = (System.currentTimeMillis() - animationStart) / (double) ANIMATION_MILLIS;
        if (t >= 1) {
            animationStart = -1;
            animatedOffset = 0;
            final Runnable after = afterAnimation;
            afterAnimation = null;
            if (after != null) {
                after.run();
            }
        } else {
            animatedOffset = animationDistance * (1 - t) * (1 - t);
        }
        view.updateViewport();
        view.surface.invalidate();
    }

    /** Adds a painter drawn on each paint, after the ones already added. */
    public void addLayer(PlanView layer) {
        layers.add(layer);
    }

    /**
     * Draws the level in model coordinates on a canvas the caller saved and set to the viewport,
     * and restores it; unitChanged tells that the display unit differs from the one of the
     * previous paint of this level.
     */
    public void paint(Canvas2 canvas, Model.Unit unit, boolean unitChanged) {
        stepAnimation();
        moved = false;
        for (PlanView layer : layers) {
            layer.paint(canvas, unit, unitChanged);
        }
        // The plan view saved the canvas and applied the viewport before this call; restoring it
        // here leaves the canvas in screen coordinates for the guides the view draws next.
        canvas.restore();
    }

    /** Finds what lies under the screen point: of the kinds the pending tool takes, picked as it picks them. */
    public HitResult pick(int screenX, int screenY, HitResult.PointerAction action, PlanController controller, Tool snapped) {
        final Level level = model.getCurrentLevel();
        if (level == null) {
            return null;
        }
        final Position position = panel.toModel(screenX, screenY);
        final ElementFilter filter = new ElementFilter();
        filter.copyFrom(view.renderSettings);
        return HitResult.findAt(model, level, position, panel.toModelLength(view.getTouchRadius()), panel, action,
                view.isSelected(), snapped, filter.setTypes(controller.getHandles()), controller.getHandleKind());
    }

    /** Selects the item; false when this camera does not take it. */
    public boolean acceptsPlan(Tool item) {
        selection = item;
        return item != null;
    }

    public Tool getSelection() {
        return selection;
    }

    /** Whether the handles of the selection are shown: not while a tool is pending. */
    public boolean acceptsItem(PlanController controller) {
        return selection != null && !controller.hasPendingTool();
    }

    /** Handles of the selected item. */
    public List<Overlay> getHints() {
        final Level level = model.getCurrentLevel();
        return selection == null || level == null ? null : selection.listHandles(model, level, view.getModelPadding());
    }

    /** Index of the level this camera shows, or -1 for the current level. */
    public abstract int getLayer();

    /**
     * Bounds of the drawing: with everything drawn when fit is set (for fitting the view; a background
     * that the plan hides is left out), else the rooms only, or on a level without rooms the last box
     * given, which the pan was kept against. A fit starts the pan over; the next call pans by the
     * distance between the centre the fit was laid out on and the one it lays out on now, so the plan
     * stays where the fit put it.
     */
    public BoundingBox buildDrawing(boolean fit) {
        final Level level = model.getCurrentLevel();
        if (level == null) {
            return null;
        }
        if (fit) {
            panX = panY = 0;
            lastDrawing = level.computeBounds(true, !model.getHideBackground(), view.isEnabled(), view.getUnit());
            centred = lastDrawing == null || lastDrawing.isEmpty() ? null : view.controller.computeScale(lastDrawing);
            return lastDrawing;
        }
        final BoundingBox rooms = level.getRoomViews();
        final BoundingBox drawing = rooms == null ? lastDrawing : rooms;
        if (centred != null && drawing != null) {
            final BoundingBox now = view.controller.computeScale(drawing);
            panX = (now.getCenterX() - centred.getCenterX()) * scale;
            panY = (now.getCenterY() - centred.getCenterY()) * scale;
        }
        centred = null;
        lastDrawing = drawing;
        return drawing;
    }
}
