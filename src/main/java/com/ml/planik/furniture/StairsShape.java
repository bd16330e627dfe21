/*
 * Shapes a stair symbol on SpringBase. drawFrame draws the frame and two flights as boxes sized
 * from the width and the level height, turned when the level is not closed. buildGuides draws the
 * plan lines, passing through the shape anchor that createTemplate places.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallRenderer;

public final class StairsShape extends SpringBase {
    public StairsShape(Door w, Door.Shape originalShape) {
        super(w, originalShape);
    }

    @Override
    public double computeTop() {
        return 50;
    }

    @Override
    public double computeForce(double x, double a) {
        // Pulls only when the shape starts at z 0, with strength capped at 5; x and a are ignored.
        return getMinZ() == 0.0 ? Math.min(getSpan(), 5.0) : 0;
    }

    @Override
    public void drawFrame(RenderContext r, MatrixStack matrixStack, WallRenderer wallStyle) {
        wallStyle.drawFrame(false, this, 5, false, false, false);

        r.baseStack.reset();
        ((RenderContext.DrawState) r.baseStack).fillColor(level.color);
        //
        // stairs
        //

        r.baseStack.setSizeX((width - 5.0 - 5.0) / 2.0 - 1.0);
        r.baseStack.setSizeY(level.getTop() - level.getBottom() - 5 - 1);
        r.baseStack.setSizeZ(5.0);
        // Each flight is half the width inside the two 5-wide frames, less 1: width 90 gives 39,
        // and the second flight starts at 39.5.
        r.baseStack.addBox(matrixStack.duplicate().alignLeft(5.5)
                .rotateY(level.closed ? 0 : 45, r.baseStack.getSizeX() / 2, 2.5)
                .alignBack(0.5));
        matrixStack.pushBox(r.baseStack);

        r.baseStack.addBox(matrixStack.duplicate().alignLeft(r.baseStack.getSizeX() + 0.5)
                .rotateY(!level.closed ? -90 : 0, r.baseStack.getSizeX() / 2 + 0.25, -2.5));
        matrixStack.pushBox(r.baseStack);

        wallStyle.drawHandle(r, matrixStack, 5.0, true, false);
    }

    @Override
    protected Anchor createTemplate() {
        // With width 110 and depth 20: rampHeight is 5, yy = 5 + 20 = 25 and xx = 5 + 35 = 40.
        // Depth 8 would give rampHeight 4.
        final double rampHeight = depth > 10.0 ? 5.0 : depth / 2.0;
        double yy = rampHeight + (width - 10.0) / 5.0;
        double xx = 5.0 + (width - 10.0) * 0.35;
        return place(shape, xx, 0, 0, yy, 0, 0);
    }

    @Override
    protected void buildGuides() {
        // Below width 10 nothing is drawn and the shape is marked invalid.
        valid = width >= 10.0;
        if (!valid) {
            return;
        }

        // footprint and direction
        final double rampHeight = depth > 10.0 ? 5.0 : depth / 2.0;
        moveTo(place(anchorA, 0, 0, 0, -rampHeight, 0, 0));
        lineTo(place(anchorA, 5, 0, 0, -rampHeight, 0, 0));
        lineTo(place(anchorB, 5, 0, 0, rampHeight, 0, 0));
        lineTo(place(anchorA, 0, 0, 0, rampHeight, 0, 0));

        double totalHeight = (width - 10.0) / 5.0;

        double wallLength = width - 10.0;
        final double gap2D = 5.0;

        double rampWidth = wallLength * 0.35;
        // elementX and elementY are the ramp direction scaled to length 4. Width 110 gives
        // rampWidth 35, totalHeight 20, and about (3.47, 1.98); below they are added swapped,
        // elementY to x and elementX to y.
        double elementLength = GeometryUtils.length(rampWidth, totalHeight) / 4.0;
        double elementX = rampWidth / elementLength;
        double elementY = totalHeight / elementLength;

        // anchorB still holds the stub corner placed above, because only anchorA and shape are
        // reused until the path returns to it.
        moveTo(anchorB);

        // begin: small horizontal line
        lineTo(createTemplate()); // inward

        // stairs
        lineTo(place(anchorA, gap2D + wallLength * 0.7, 0, 0, rampHeight, 0, 0));

        lineTo(place(anchorA, gap2D + wallLength * 0.7 + elementY, 0, 0, rampHeight + elementX, 0, 0));
        lineTo(place(anchorA, rampWidth + gap2D + elementY, 0, 0, elementX + (totalHeight + rampHeight), 0, 0));
        // shape still holds the point createTemplate placed earlier in this path, so that call
        // must come first.
        lineTo(shape);

        // railing
        lineTo(place(anchorA, rampWidth + gap2D - elementY, 0, 0, elementX + (totalHeight + rampHeight), 0, 0));
        lineTo(place(anchorA, 5 - elementY, 0, 0, rampHeight + elementX, 0, 0));
        // railing end

        lineTo(anchorB);

        // end: small horizontal line
        {
            // Mirrors the start stub at the far edge, 5 in from fraction 1.
            moveTo(place(anchorA, 0, 0, 1, -rampHeight, 0, 0));
            lineTo(place(anchorA, -5.0, 0, 1, -rampHeight, 0, 0));
            lineTo(place(anchorA, -5.0, 0, 1, rampHeight, 0, 0));
            lineTo(place(anchorA, 0, 0, 1, rampHeight, 0, 0));
        }

    }
}
