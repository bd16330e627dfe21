package com.ml.planik.view.dxf;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;

import java.io.IOException;

/**
 * One line of text centred on a point, its height in model units scaled by the symbol's text
 * scale and kept within the symbol's margins.
 */
public final class TextItem implements Drawable {
    private final String text;
    private final double x, y;
    private final double height;
    private final boolean bold;

    /**
     * @param scale   text scale of the symbol
     * @param marginX width of the symbol; the text is made smaller to fit, at 0.6 of the height
     *                per character
     * @param marginY height of the symbol; the text is at most this high
     */
    public TextItem(String text, double x, double y, double scale, double marginX, double marginY, float height, boolean bold) {
        this.text = text;
        this.x = x;
        this.y = y;
        double h = height * (scale > 0 ? scale : 1);
        if (marginX > 0 && text != null && text.length() > 0) {
            h = Math.min(h, marginX / (0.6 * text.length()));
        }
        if (marginY > 0) {
            h = Math.min(h, marginY);
        }
        this.height = h;
        this.bold = bold;
    }

    @Override
    public void draw(Canvas2 canvas, DisplayMode displayMode) {
        canvas.setColor(displayMode == null ? 0 : displayMode.adjustColor(0));
        canvas.setFont("helvetica", bold, (float) height);
        canvas.drawText(text, true, x, y + height / 2);
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException {
        writer.layoutText(text, x, y, 0, height, true);
        return true;
    }
}
