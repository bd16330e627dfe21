/*
 * Draws a segment on screen and writes it to DXF as a styled line on the symbols layer. On screen
 * the colour is adjusted by the display mode and the stroke is the model-unit width with dashes.
 * The DXF export ignores the dashes and the colour and uses the line style instead.
 */
package com.ml.planik.view.dxf;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.DisplayMode;

import java.io.IOException;

/**
 * A segment of a given width in model units, dashed by the given lengths.
 */
public final class Gradient implements Drawable {
    private final double x1, y1, x2, y2;
    private final double width;
    private final float[] dashes;
    private final int color;
    private final DxfWriter.LineStyle style;

    public Gradient(double x1, double y1, double x2, double y2, double width, float[] dashes, int color, DxfWriter.LineStyle style) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.width = width;
        this.dashes = dashes;
        this.color = color;
        this.style = style;
    }

    @Override
    public void draw(Canvas2 canvas, DisplayMode displayMode) {
        // Without a display mode the stored colour is used unchanged.
        canvas.setColor(displayMode == null ? color : displayMode.adjustColor(color));
        // false: the width and dash lengths are in model units, so they scale with the view rather
        // than staying a fixed pixel size.
        canvas.setStroke((float) width, false, dashes);
        canvas.drawLine(x1, y1, x2, y2);
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException {
        writer.writeStyledLine(DrawLayer.SYMBOLS, x1, y1, x2, y2, width, style);
        return true;
    }
}
