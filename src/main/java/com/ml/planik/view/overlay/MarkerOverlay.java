/*
 * Shows a marker bitmap centred on a model position, optionally with a dashed black line from it
 * to an end point. Each constructor derives the centre, end and rotated marker from a point,
 * corner, connector, door sash or wall. An endX of Double.MAX_VALUE means no line. draw passes the
 * stored values to the static drawMarker, which converts model coordinates to screen ones through
 * the viewport before drawing.
 */
package com.ml.planik.view.overlay;

import com.ml.planik.model.Door;
import com.ml.planik.model.Position;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Vector;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.RotationCache;
import com.ml.planik.view.Viewport;

public class MarkerOverlay implements Overlay {

    private final Canvas2.Bitmap2 marker;
    private final double centerX;
    private final double centerY;
    private final double endX;
    private final double endY;
    /**
     * True when coordinates are model coordinates to be converted to screen; every constructor
     * sets it true.
     */
    private final boolean inViewSpace;

    public MarkerOverlay(double centerX, double centerY) {
        this(centerX, centerY, RotationCache.pointMarker(false), Double.MAX_VALUE, 0, true);
    }

    public MarkerOverlay(double centerX, double centerY, double angle) {
        // The angle is taken modulo π, so a direction and its reverse, both non-negative, pass the
        // same angle.
        this(centerX, centerY, RotationCache.rotatedMarker(angle % Math.PI, false, 0, Math.PI), Double.MAX_VALUE, 0, true);
    }

    public MarkerOverlay(double centerX, double centerY, double endX, double endY) {
        this(centerX, centerY, RotationCache.lineMarker(false), endX, endY, true);
    }

    private MarkerOverlay(double centerX, double centerY, Canvas2.Bitmap2 marker, double endX, double endY, boolean inViewSpace) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.marker = marker;
        this.endX = endX;
        this.endY = endY;
        this.inViewSpace = inViewSpace;
    }

    public MarkerOverlay(Wall.Corner corner) {
        this(corner.getX(), corner.getY());
    }

    public MarkerOverlay(Shape.Connector connector, double lineStep) {
        double[] data = new double[5];
        // The snap result is read as centre (0, 1), line end (2, 3) and marker angle (4).
        connector.computeSnap(data, lineStep, true);
        this.centerX = data[0];
        this.centerY = data[1];
        this.endX = data[2];
        this.endY = data[3];
        this.marker = RotationCache.rotatedMarker(data[4], false, 0, Math.PI);
        this.inViewSpace = true;
    }

    public MarkerOverlay(Corner endPoint) {
        this(endPoint.posX, endPoint.posY);
    }

    public MarkerOverlay(Door.Sash sash) {
        double[] point = sash.getMarkerPoint();
        centerX = point[0];
        centerY = point[1];
        // Oriented along the sash's wall; endX of Double.MAX_VALUE means no line is drawn.
        marker = RotationCache.rotatedMarker(sash.getDoor().getWall().getDirection().angle() % Math.PI, false,
                Math.PI / 2, Math.PI * 1.5);
        inViewSpace = true;
        endX = Double.MAX_VALUE;
        endY = 0;
    }

    public MarkerOverlay(Wall2 selectedWall) {
        // The marker sits at the wall midpoint, rotated to the wall's direction.
        this((selectedWall.start.posX + selectedWall.end.posX) / 2,
                (selectedWall.start.posY + selectedWall.end.posY) / 2,
                RotationCache.rotatedMarker(new Vector(selectedWall).angle() % Math.PI, false,
                        0, Math.PI), Double.MAX_VALUE, 0, true);
    }

    @Override
    public void draw(Canvas2 canvas, PlanView planView) {
        MarkerOverlay.drawMarker(
                canvas, planView.getViewport(), inViewSpace, centerX, centerY, endX, endY, marker);
    }

    public static void drawMarker(Canvas2 canvas, Viewport viewport,
                                  boolean inViewSpace, double centerX, double centerY,
                                  double endX, double endY,
                                  Canvas2.Bitmap2 marker) {
        double markerX = centerX;
        double markerY = centerY;
        double lineEndX = endX;
        double lineEndY = endY;

        if (inViewSpace) {
            // convert model coordinates to screen coordinates
            Position pos = viewport.toScreenScratch(markerX, markerY);
            markerX = pos.x;
            markerY = pos.y;
            if (lineEndX != Double.MAX_VALUE) {
                pos = viewport.toScreenScratch(lineEndX, lineEndY);
                lineEndX = pos.x;
                lineEndY = pos.y;
            }
        }

        if (marker != null) {
            // Centred by subtracting half the bitmap size after truncating to whole pixels; a null
            // marker draws only the line.
            canvas.drawBitmap(marker,
                    (int) markerX - marker.getWidth() / 2,
                    (int) markerY - marker.getHeight() / 2);
        }

        if (lineEndX != Double.MAX_VALUE) {
            // One-pixel black line dashed 5 on, 5 off.
            canvas.setStroke(1F, true, new float[]{5, 5});
            canvas.setColor(0);
            canvas.drawLine(markerX, markerY, lineEndX, lineEndY);
        }
    }
}
