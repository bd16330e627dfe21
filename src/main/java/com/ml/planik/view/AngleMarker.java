/*
 * Draws a labelled measurement marker between a connector shape's end point and the anchor it
 * starts from, both converted to screen coordinates. The label shows the shape's half size in the
 * plan's unit.
 */
package com.ml.planik.view;

import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;

public final class AngleMarker extends OpeningView {
    private final TextLabel arrow = new TextLabel(false);
    private final Shape.Connector shape;

    public AngleMarker(final Shape.Connector shape) {
        this.shape = shape;
    }

    @Override
    public void draw(final Canvas2 canvas, final DisplayMode mode, final Viewport vp, final PlanView view) {
        // When exactly one mirror flag is set, the endpoints are swapped so the marker runs the
        // other way. Setting both flags cancels out.
        final boolean inverseX = shape.getShape().isMirrorX() ^ shape.getShape().isMirrorY();
        final Position pos = vp.toScreenScratch(shape.getX2(), shape.getY2());
        final float p1x = (float) pos.x;
        final float p1y = (float) pos.y;
        final Position pos2 = vp.toScreenScratch(shape.from.getAnchor());
        if (inverseX) {
            setGeometry(30.0, (float) pos2.x, (float) pos2.y, p1x, p1y);
        } else {
            setGeometry(30.0, p1x, p1y, (float) pos2.x, (float) pos2.y);
        }
        arrow.setText(view.getUnit().formatWhole(shape.getHalfSize()));
        drawWithLabel(canvas, mode, arrow, 0, getLength());
    }
}
