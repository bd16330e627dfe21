/*
 * Draws a flat floor symbol that carries one extra color beside the base Shape attributes: keys
 * below 10 go to Shape, and any other key reads or writes that color. The color is saved as hex
 * under "sc" only when it differs from the default, read back in saveExtras and copied by linkTo.
 * rebuild strokes dashed lines through the edge midpoints and two dashed diagonals, while
 * getPolygon returns a 47-point circle.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Position;
import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.dxf.Polyline;

import java.util.Map;

/**
 * A simple circle symbol.
 */
public class CircleShape extends Shape implements Fixture {

    /** Scratch anchors of the symbol. */
    final Anchor anchorA = new Anchor(), anchorB = new Anchor(), anchorC = new Anchor(), anchorD = new Anchor();

    /**
     * Default color; the save test and the parse fallback repeat this literal, so all three must
     * change together.
     */
    private int color = 14607811;

    public CircleShape(int id) {
        super(id);
    }

    @Override
    public void put(int key, int value) {
        // Every key from 10 up shares the one field, so writing key 12 also changes what key 10
        // reads.
        if (key < 10) {
            super.put(key, value);
        } else {
            this.color = value;
        }
    }

    @Override
    public int getColor(int key) {
        return key < 10 ? super.getColor(key) : color;
    }

    @Override
    public void saveAttributes(Map<String, String> result) {
        super.saveAttributes(result);
        // A default color leaves no "sc" entry; saveExtras restores the default when the entry is
        // absent.
        if (color != 14607811) {
            result.put("sc", GeometryUtils.toHex(color));
        }
    }

    @Override
    protected void linkTo(Shape other) {
        // The cast requires other to be a CircleShape; any other Shape subclass throws
        // ClassCastException here.
        this.color = ((CircleShape) other).color;
    }

    @Override
    protected void saveExtras(Map<String, String> m) {
        // Reads the color back from the "sc" hex string, with the default as fallback.
        this.color = GeometryUtils.parseHexOr(m.get("sc"), 14607811);
    }

    @Override
    public double getExtraX() {
        return 0;
    }

    public double y() {
        return 0;
    }

    @Override
    public int get2(int key) {
        return key < 10 ? super.get2(key) : color;
    }

    @Override
    protected void rebuild() {
        final double windowSize = 0.5;
        // Place fractions (0.5, 1), (0.5, 0), (1, 0.5) and (0, 0.5) are the edge midpoints; the
        // dashed path visits them in the order A, C, B, D, A through the corners.
        place(anchorA, 0.0, 0.0, windowSize, 0, 0, 1.0);
        place(anchorB, 0.0, 0.0, windowSize, 0, 0, 0.0);
        place(anchorC, 0.0, 0.0, 1, 0, 0, windowSize);
        place(anchorD, 0.0, 0.0, 0.0, 0, 0, windowSize);

        float strokeSize = 1;

        moveTo(anchorA);
        setStroke(true, strokeSize, DxfWriter.LineStyle.DASHED, Palette.ID_DASH);

        pathTo(corner11, anchorC);
        pathTo(corner10, anchorB);
        pathTo(corner00, anchorD);
        pathTo(corner01, anchorA);

        place(anchorA, 0.0, 0.0, windowSize, 0, 0, 1.0);
        place(anchorB, 0.0, 0.0, windowSize, 0, 0, 0.0);
        place(anchorC, 0.0, 0.0, 1.0, 0, 0, windowSize);
        place(anchorD, 0.0, 0.0, 0, 0, 0, windowSize);

        // sp is about 0.3536, so the diagonal ends sit at fractions 0.1464 and 0.8536, the 45,
        // 135, 225 and 315 degree points of the circle getPolygon samples.
        double sp = Math.sin(Math.PI / 4.0) / 2.0;
        moveTo(place(anchorA, 0.0, 0.0, windowSize - sp, 0.0, 0.0, windowSize - sp));
        setStroke(true, strokeSize, DxfWriter.LineStyle.DASHED, Palette.ID_DASH);

        lineTo(place(anchorB, 0.0, 0.0, windowSize + sp, 0.0, 0.0, windowSize + sp));
        moveTo(place(anchorC, 0.0, 0.0, windowSize - sp, 0.0, 0.0, windowSize + sp));
        setStroke(true, strokeSize, DxfWriter.LineStyle.DASHED, Palette.ID_DASH);

        lineTo(place(anchorD, 0.0, 0.0, windowSize + sp, 0.0, 0.0, windowSize - sp));
    }

    @Override
    public Placement getAction() {
        return Placement.FLOOR;
    }

    @Override
    public CachedLayer getCachedLayer() {
        return null;
    }

    @Override
    public double computeHeight() {
        return 0;
    }

    @Override
    public double computeTop() {
        return 0;
    }

    @Override
    public double computeBottom() {
        return 0;
    }

    public double getDefaultOffset() {
        return 0;
    }

    @Override
    public boolean hasVolume() {
        return false;
    }

    @Override
    public Polyline getPolyline() {
        return null;
    }

    @Override
    public de.lighti.clipper.Path getPolygon() {
        final de.lighti.clipper.Path result = new de.lighti.clipper.Path();
        // Points step 2π/47 apart, starting from phi = 0 at fractions (1, 0.5); anchorA is
        // overwritten on each pass.
        final int cnt = 47;
        for (int v = 0; v < cnt; v++) {
            double phi = Math.PI * 2 * v / cnt;
            final double rx = 0.5 * (1 + Math.cos(phi));
            final double ry = 0.5 * (1 + Math.sin(phi));
            place(anchorA, 0.0, 0.0, rx, 0.0, 0.0, ry);
            Position p = anchorA.getPosition();
            result.add(PolygonUtil.toPointWithFlags(p.x, p.y, getId(), 0));
        }
        LinkGraph.linkCyclic(result);
        return result;
    }

    /** Dash pattern of the outline. */
    private static final class Palette {
        static final float[] ID_DASH = { 7f, 7f };
    }
}
