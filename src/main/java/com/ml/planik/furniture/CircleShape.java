package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Position;
import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.dxf.Polyline;
import de.lighti.clipper.Path;

import java.util.Map;

/**
 * A simple circle symbol.
 */
public class CircleShape extends Shape implements Fixture {

    private final static float[] DASH_PATTERN = new float[] { 7f, 7f };

    /**
     * Default fill colour; it is not written when unchanged and is the fallback when "sc" is
     * absent.
     */
    private int color = 14607811;

    public CircleShape(int id) {
        super(id);
    }

    @Override
    public void put(int key, int value) {
        // Keys below 10 belong to the base class; every key of 10 or more maps to the single
        // colour field.
        if (key < 10) {
            super.put(key, value);
        } else {
            this.color = value;
        }
    }

    @Override
    public void collectAttributes(Map<String, String> result) {
        super.collectAttributes(result);
        // Only a non-default colour is stored, and reading falls back to the same default, so the
        // value survives a round trip.
        if (color != 14607811) {
            result.put("sc", GeometryUtils.toHex(color));
        }
    }

    @Override
    protected void linkTo(Shape other) {
        // Casts without a check; linking to any other Shape type throws ClassCastException.
        this.color = ((CircleShape) other).color;
    }

    @Override
    protected void loadExtras(Map<String, String> m) {
        this.color = GeometryUtils.parseHexOr(m.get("sc"), 14607811);
    }

    public double x() {
        return 0;
    }

    public double y() {
        return 0;
    }

    @Override
    public int get(int key) {
        return key < 10 ? super.get(key) : color;
    }

    @Override
    protected void rebuild() {
        final double windowSize = 0.5;
        // Anchors sit at the side midpoints, so the dashed outline runs through each corner and
        // midpoint.
        setSidePoints(pointA, 0.0, 0.0, windowSize, 0, 0, 1.0);
        setSidePoints(pointB, 0.0, 0.0, windowSize, 0, 0, 0.0);
        setSidePoints(pointC, 0.0, 0.0, 1, 0, 0, windowSize);
        setSidePoints(pointD, 0.0, 0.0, 0.0, 0, 0, windowSize);

        float strokeSize = 1;

        setUnfilledSymbol(pointA);
        addFill(true, strokeSize, DxfWriter.LineStyle.DASHED, DASH_PATTERN);

        addSymbolArc(pointA, corner11, pointC);
        addSymbolArc(pointC, corner10, pointB);
        addSymbolArc(pointB, corner00, pointD);
        addSymbolArc(pointD, corner01, pointA);

        // sp = sin(45°)/2 ≈ 0.354, so 0.5 ± sp lies where the 45° diagonals meet the inscribed
        // circle of radius 0.5. The two dashed lines form an X ending on that circle.
        double sp = Math.sin(Math.PI / 4.0) / 2.0;
        setUnfilledSymbol(setSidePoints(pointA, 0.0, 0.0, windowSize - sp, 0.0, 0.0, windowSize - sp));
        addFill(true, strokeSize, DxfWriter.LineStyle.DASHED, DASH_PATTERN);

        lineSymbolTo(setSidePoints(pointB, 0.0, 0.0, windowSize + sp, 0.0, 0.0, windowSize + sp));
        setUnfilledSymbol(setSidePoints(pointC, 0.0, 0.0, windowSize - sp, 0.0, 0.0, windowSize + sp));
        addFill(true, strokeSize, DxfWriter.LineStyle.DASHED, DASH_PATTERN);

        lineSymbolTo(setSidePoints(pointD, 0.0, 0.0, windowSize + sp, 0.0, 0.0, windowSize - sp));
    }

    @Override
    public Placement getArrangement() {
        return Placement.FLOOR;
    }

    @Override
    public CachedLayer getView() {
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
    public boolean isActive() {
        return false;
    }

    @Override
    public Polyline getPolyline() {
        return null;
    }

    @Override
    public Path getPolygon() {
        final Path result = new Path();
        // 47 points spaced 2π/47 apart; rx and ry stay within 0..1, centred on 0.5. pointA is
        // left on the last point.
        final int cnt = 47;
        for (int v = 0; v < cnt; v++) {
            double phi = Math.PI * 2 * v / cnt;
            final double rx = 0.5 * (1 + Math.cos(phi));
            final double ry = 0.5 * (1 + Math.sin(phi));
            setSidePoints(pointA, 0.0, 0.0, rx, 0.0, 0.0, ry);
            Position p = pointA.computePoint();
            result.add(PolygonUtil.toPointWithFlags(p.x, p.y, getSize(), 0));
        }
        // Links the last point back to the first, closing the ring.
        LinkGraph.linkCyclic(result);
        return result;
    }
}
