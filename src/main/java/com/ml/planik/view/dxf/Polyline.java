/*
 * Holds independent line segments as a flat coordinate list, four values per segment, and replays
 * them either onto a canvas or as separate DXF LINE entities on the SYMBOLS layer. Points are
 * added in pairs, so the list length stays a multiple of four, which every loop relies on.
 */
package com.ml.planik.view.dxf;

import com.ml.planik.furniture.Component;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.io.IOException;

public final class Polyline implements Drawable {

    /**
     * Color value passed to setColor when drawing; the ColorRole constructor takes it from
     * role.color.
     */
    private final int layer;
    /**
     * Stored as x1, y1, x2, y2 for each segment.
     */
    private final ArrayDoubleList coords = new ArrayDoubleList();

    public Polyline(PlanView.ColorRole role) {
        this(role.color);
    }

    public Polyline(int layer) {
        this.layer = layer;
    }

    public void clear() {
        coords.clear();
    }

    public void addPoints(double x1, double y1, double x2, double y2) {
        coords.add(x1);
        coords.add(y1);
        coords.add(x2);
        coords.add(y2);
    }

    public void addSegment(Component.Anchor anchor1, Component.Anchor anchor2) {
        // Each anchor's x and y are copied out before the next getPosition call.
        Position pos = anchor1.getPosition();
        coords.add(pos.x);
        coords.add(pos.y);
        pos = anchor2.getPosition();
        coords.add(pos.x);
        coords.add(pos.y);
    }

    @Override
    public void draw(Canvas2 c, DisplayMode displayMode) {
        c.setColor(layer);
        for (int i = 0; i < coords.size(); ) {
            // Left-to-right argument evaluation keeps the order x1, y1, x2, y2.
            c.drawLine(coords.get(i++), coords.get(i++), coords.get(i++), coords.get(i++));
        }
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException {
        for (int i = 0; i < coords.size(); ) {
            writer.writeLine(DrawLayer.SYMBOLS, coords.get(i++), coords.get(i++), coords.get(i++), coords.get(i++));
        }
        // Unit and level are ignored; every segment becomes its own LINE entity.
        return true;
    }

    /**
     * Like export but with a weight and linetype on each line; style must be non-null because
     * writeStyledLine reads its name.
     */
    public boolean exportStyled(DxfWriter writer, Model.Unit unit, Level level, double width, DxfWriter.LineStyle style) throws IOException {
        for (int i = 0; i < coords.size(); ) {
            writer.writeStyledLine(DrawLayer.SYMBOLS, coords.get(i++), coords.get(i++), coords.get(i++), coords.get(i++), width, style);
        }
        return true;
    }
}
