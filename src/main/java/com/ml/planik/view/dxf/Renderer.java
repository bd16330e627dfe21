package com.ml.planik.view.dxf;

import com.ml.planik.model.FillPattern;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.view.DisplayMode;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.io.IOException;

/**
 * Cached vector path: built once for a canvas, drawn on it as often as needed and written to DXF.
 * {@link #isValidFor(Canvas2)} tells whether the path is current for a canvas; when it is not, the
 * path is emptied and bound to that canvas, and the caller adds the points again.
 */
public class Renderer implements Drawable {

    private static final int MOVE = 0, LINE = 1, CLOSE = 2;
    /** Straight pieces an arc is drawn with. */
    private static final int ARC_STEPS = 16;

    /** Operations as triples: kind, x, y. */
    private final ArrayDoubleList ops = new ArrayDoubleList();
    private final int color;
    private final boolean filled;
    private final DrawLayer layer;
    private String key;
    private boolean valid;
    private boolean open;
    private double lastX, lastY;
    private FillPattern fill;
    private double fillScale = 1;
    private String text;
    private DxfWriter.LineStyle style;
    private double scale = 1;
    private double width;

    /** The path on the canvas this renderer was last built or drawn for. */
    public Canvas2.Path2 path;
    /** Set by close; an unclosed renderer is still open for more points. */
    public boolean closed;

    public Renderer(Canvas2 canvas, int color, boolean filled, DrawLayer layer) {
        this.color = color;
        this.filled = filled;
        this.layer = layer;
        bind(canvas);
    }

    private static String keyOf(Canvas2 canvas) {
        return canvas == null ? "" : canvas.getKey();
    }

    private void bind(Canvas2 canvas) {
        key = keyOf(canvas);
        path = canvas == null ? null : canvas.newPath();
        for (int i = 0; path != null && i < ops.size(); i += 3) {
            apply((int) ops.get(i), ops.get(i + 1), ops.get(i + 2));
        }
    }

    private void apply(int kind, double x, double y) {
        if (kind == MOVE) {
            path.moveTo(x, y);
        } else if (kind == LINE) {
            path.lineTo(x, y);
        } else {
            path.close();
        }
    }

    private void add(int kind, double x, double y) {
        ops.add(kind);
        ops.add(x);
        ops.add(y);
        if (path != null) {
            apply(kind, x, y);
        }
        if (kind != CLOSE) {
            lastX = x;
            lastY = y;
        }
        open = kind != CLOSE;
    }

    /**
     * True when the path was built for this canvas and not invalidated since. Otherwise the path
     * is emptied and bound to the canvas, and false is returned.
     */
    public boolean isValidFor(Canvas2 canvas) {
        if (valid && keyOf(canvas).equals(key)) {
            return true;
        }
        ops.clear();
        open = false;
        closed = false;
        bind(canvas);
        valid = true;
        return false;
    }

    /** Drops the path; the next {@link #isValidFor(Canvas2)} is false. */
    public void invalidate() {
        ops.clear();
        open = false;
        closed = false;
        valid = false;
        if (path != null) {
            path.reset();
        }
    }

    /** Empties the path, keeping it bound to its canvas. */
    public void beginPath() {
        ops.clear();
        open = false;
        closed = false;
        if (path != null) {
            path.reset();
        }
    }

    /**
     * Goes to the point: starts the path, or continues it with a line while it is open (the
     * furniture symbols trace their outlines corner by corner with moveTo).
     */
    public void moveTo(double x, double y) {
        lineTo(x, y);
    }

    public void lineTo(double x, double y) {
        add(open ? LINE : MOVE, x, y);
    }

    /** Starts a polygon at the first point and continues it with the next ones. */
    public void addPoint(double x, double y) {
        lineTo(x, y);
    }

    /** Ends the current polygon and the renderer. */
    public void close() {
        if (open) {
            add(CLOSE, lastX, lastY);
        }
        closed = true;
    }

    /** A separate segment. */
    public void addLine(double x1, double y1, double x2, double y2, double scale) {
        this.scale = scale;
        add(MOVE, x1, y1);
        lineTo(x2, y2);
    }

    /** A separate segment with a line width. */
    public void addCurve(double x1, double y1, double x2, double y2, double width, double scale) {
        this.width = width;
        addLine(x1, y1, x2, y2, scale);
    }

    /**
     * An arc from the first point to the third, tangent to the lines through the second: a quarter turn round a
     * corner is a quarter of an ellipse (a circle when both legs are equal).
     */
    public void addArc(double x1, double y1, double cx, double cy, double x2, double y2, double scale) {
        this.scale = scale;
        if (!open || x1 != lastX || y1 != lastY) {
            lineTo(x1, y1);
        }
        for (int i = 1; i <= ARC_STEPS; i++) {
            final double t = (double) i / ARC_STEPS;
            final double u = 1 - t, a = u * u, b = 2 * u * t * Math.sqrt(0.5), c = t * t, d = a + b + c;
            lineTo((a * x1 + b * cx + c * x2) / d, (a * y1 + b * cy + c * y2) / d);
        }
    }

    /** Ends the renderer at the given scale with a line width. */
    public void endWith(double scale, double width) {
        this.scale = scale;
        this.width = width;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** Fills with the pattern, its hatch scaled by scale. */
    public void setFill(FillPattern fill, double scale) {
        this.fill = fill;
        this.fillScale = scale;
    }

    /** Text drawn at the first point. */
    public void setText(String text) {
        this.text = text;
    }

    /** Line style of the DXF export. */
    public void setStyle(DxfWriter.LineStyle style) {
        this.style = style;
    }

    @Override
    public void draw(Canvas2 canvas, DisplayMode displayMode) {
        if (!keyOf(canvas).equals(key) || path == null) {
            bind(canvas);
        }
        final int c = displayMode == null ? color : displayMode.adjustColor(color);
        canvas.setColor(c);
        if (text != null && ops.size() >= 3) {
            canvas.drawText(text, true, ops.get(1), ops.get(2));
            return;
        }
        if (filled && (fill == null || fill.filled)) {
            if (fill != null && fill.hatched) {
                canvas.setFill(canvas.createBrush(fill.imageFile, c), fillScale);
                canvas.fillPath(path);
                canvas.setFill(null, 1.0);
            } else {
                canvas.fillPath(path);
            }
            canvas.setColor(displayMode == null ? 0 : displayMode.adjustColor(0));
        }
        canvas.drawPath(path);
    }

    @Override
    public boolean export(DxfWriter writer, Model.Unit unit, Level level) throws IOException {
        if (text != null) {
            if (ops.size() >= 3) {
                writer.layoutText(text, ops.get(1), ops.get(2), 0, 10 * scale, true);
            }
            return true;
        }
        final ArrayDoubleList points = new ArrayDoubleList();
        for (int i = 0; i < ops.size(); i += 3) {
            final int kind = (int) ops.get(i);
            if (kind != LINE && points.size() > 2) {
                writer.writePolyline(layer, points, kind == CLOSE, width * scale, style);
            }
            if (kind != LINE) {
                points.clear();
            }
            if (kind != CLOSE) {
                points.add(ops.get(i + 1));
                points.add(ops.get(i + 2));
            }
        }
        if (points.size() > 2) {
            writer.writePolyline(layer, points, false, width * scale, style);
        }
        return true;
    }

    /** Same as {@link #isValidFor(Canvas2)}. */
    public boolean isUpToDate(Canvas2 canvas) {
        return isValidFor(canvas);
    }

    /** Same as {@link #isValidFor(Canvas2)}. */
    public boolean matches(Canvas2 canvas) {
        return isValidFor(canvas);
    }

    /** Same as {@link #isValidFor(Canvas2)}. */
    public boolean isReady(Canvas2 canvas) {
        return isValidFor(canvas);
    }

    /** Same as {@link #invalidate()}. */
    public void reset() {
        invalidate();
    }

    /** Same as {@link #invalidate()}. */
    public void clearCache() {
        invalidate();
    }

    /** Ends the current polygon, as {@link #close()}. */
    public void closePolygon() {
        close();
    }
}
