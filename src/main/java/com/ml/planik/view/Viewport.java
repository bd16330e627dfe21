/*
 * Maps between model and screen coordinates: screen = (model - base) * scale + origin, and the
 * inverse gives model. initialize fixes origin and base and derives the visible model rectangle
 * from the screen corners at the current scale, so the scale should be set first. applyTo gives a
 * canvas the same mapping. Scratch variants return one static Position shared by every viewport,
 * which the next scratch call overwrites.
 */
package com.ml.planik.view;

import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;

public final class Viewport {

    /**
     * Screen pixels per model unit.
     */
    public double scale = 1;

    // model offset
    double baseX;
    double baseY;

    // origin translation
    public double originX;
    public double originY;

    // visible region in model coordinates
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    private static final Position scratch = new Position(0, 0);

    /**
     * Keeps zoom within 0.005 to 100 pixels per model unit.
     */
    private static double clampScale(double scale) {
        if (scale > 100) {
            return 100;
        }

        if (scale < 0.005) {
            return 0.005;
        }

        return scale;
    }

    public double toScreenLength(double len) {
        return len * scale;
    }

    public double setScale(double scale, boolean clamp) {
        if (clamp) {
            scale = clampScale(scale);
        }
        this.scale = scale;
        return scale;
    }

    public Position toScreen(double x, double y) {
        // With scale 2, base (10, 5) and origin (100, 50), model (12, 5) maps to (104, 50);
        // toModelInto maps it back.
        return new Position(
                (x - baseX) * scale + originX,
                (y - baseY) * scale + originY);
    }

    public Position toModelInto(double x, double y, Position out) {
        out.x = (x - originX) / scale + baseX;
        out.y = (y - originY) / scale + baseY;
        return out;
    }

    public Position toScreen(Position m) {
        return toScreen(m.x, m.y);
    }

    public void initialize(double originX, double originY, int width, int height, BoundingBox planBounds) {
        this.originX = originX;
        this.originY = originY;
        baseX = planBounds.getBaseX();
        baseY = planBounds.getBaseY();

        // Reuses the static scratch, so the corner is copied out before the next conversion
        // overwrites it.
        toModelInto(0, 0, scratch);
        minX = scratch.x;
        minY = scratch.y;

        toModelInto(width, height, scratch);
        maxX = scratch.x;
        maxY = scratch.y;
    }

    /**
     * Order matters: the last translate applies to model points first, giving the same formula as
     * toScreen.
     */
    public void applyTo(Canvas2 canvas) {
        canvas.translate(originX, originY);
        canvas.scale(scale);
        canvas.translate(-baseX, -baseY);
    }

    public boolean isVisible(BoundingBox bb) {
        return isVisibleWithMargin(bb, 0);
    }

    public boolean isVisibleWithMargin(BoundingBox bb, double margin) {
        // A box is rejected only when it lies wholly past one side, widened by margin in model
        // units; touching an edge counts as visible.
        if (bb.minX - margin > maxX) {
            return false;
        }
        if (bb.maxX + margin < minX) {
            return false;
        }
        if (bb.minY - margin > maxY) {
            return false;
        }
        if (bb.maxY + margin < minY) {
            return false;
        }
        return true;
    }

    public Viewport() {
    }

    public Viewport(DisplayMode displayMode, int width, int height, BoundingBox planBounds) {
        // Leaves the whole setup to the display mode.
        displayMode.setupViewport(this, width, height, 0, 0, planBounds, 0);
    }

    public double toModelLength(double x) {
        return x / scale;
    }

    public Position toScreenScratch(Position pos) {
        toScreenInto(pos.x, pos.y, scratch);
        return scratch;
    }

    public Position toScreenScratch(double x, double y) {
        toScreenInto(x, y, scratch);
        return scratch;
    }

    public void toScreenInto(double x, double y, Position out) {
        out.x = (x - baseX) * scale + originX;
        out.y = (y - baseY) * scale + originY;
    }

    public Position toModel(double x, double y) {
        return toModelInto(x, y, new Position(0, 0));
    }

    public Position toModelScratch(double x, double y) {
        return toModelInto(x, y, scratch);
    }


    /** Same as {@link #toModel(double, double)}. */
    public Position screenToPlan(double x, double y) {
        return toModel(x, y);
    }

    /** Same as {@link #toModel(double, double)}. */
    public Position screenToModel(double x, double y) {
        return toModel(x, y);
    }

    /** Same as {@link #toModel(double, double)}. */
    public Position pointAt(double x, double y) {
        return toModel(x, y);
    }
}
