/*
 * Holds one circle, its center and radius narrowed to float, and renders it on a canvas or as a
 * DXF entity on the SYMBOLS layer. draw chooses the fill from the visible flag and from the
 * optional FillPattern given through setLayer. export ignores that pattern and writes a solid
 * hatch only when the marker is visible and index is 0; every other case writes a plain circle.
 * index serves both as the canvas color and as the brush argument.
 */
package com.ml.planik.view.dxf;

import com.ml.planik.model.FillPattern;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.DisplayMode;

import java.io.IOException;

public class CircleMarker implements Drawable {
    private float radius;
    private float x, y;
    private FillPattern layer;
    private final int index;
    private boolean visible;

    public CircleMarker(int index, double x, double y, double radius, boolean visible) {
        this.index = index;
        this.x = (float) x;
        this.y = (float) y;
        this.radius = (float) radius;
        this.visible = visible;
    }

    public void setLayer(FillPattern layer) {
        this.layer = layer;
    }

    @Override
    public void draw(Canvas2 c, DisplayMode displayMode) {
        // The color is set before branching so that filled, hatched and outline ellipses all use
        // index.
        c.setColor(index);
        if (visible) {
            // With a pattern that is neither hatched nor filled, nothing is drawn at all.
            if (layer != null) {
                if (layer.hatched) {
                    c.setFill(c.createBrush(layer.imageFile, index), 1.0);
                    c.drawEllipse(x, y, radius, radius, layer.filled);
                    // Resets the fill after the hatched ellipse so later drawing on the same
                    // canvas is not hatched.
                    c.setFill((Canvas2.Brush) null, 1.0);
                } else if (layer.filled) {
                    c.drawEllipse(x, y, radius, radius, layer.filled);
                }
            } else {
                c.drawEllipse(x, y, radius, radius, true);
            }
        } else {
            c.drawEllipse(x, y, radius, radius, false);
        }
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException {
        if (visible && index == 0) {
            writer.writeHatch(DrawLayer.SYMBOLS, x, y, radius);
        } else {
            writer.writeCircle(DrawLayer.SYMBOLS, x, y, radius);
        }
        // Always reports success; IO failures surface as the thrown exception instead.
        return true;
    }
}
