package com.ml.planik.view.dxf;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;

/**
 * Sets the stroke the drawables after it are drawn with; exports nothing.
 */
public final class Fill implements Drawable {
    private final boolean screen;
    private final float width;
    private final float[] dashes;

    /**
     * @param screen the width and dashes are in screen pixels, not model units
     * @param width  the stroke width
     * @param dashes dash lengths, or none for a solid stroke
     */
    public Fill(boolean screen, float width, float[] dashes) {
        this.screen = screen;
        this.width = width;
        this.dashes = dashes;
    }

    @Override
    public void draw(Canvas2 canvas, DisplayMode displayMode) {
        canvas.setStroke(width, screen, dashes);
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) {
        return true;
    }
}
