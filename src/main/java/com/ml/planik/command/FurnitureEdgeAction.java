/*
 * Drags one connector edge of a furniture shape. Pressing builds a snapping position finder for
 * the segment, and each drag update moves the segment through it; a click finishes by storing the
 * symbol's margins as per-symbol defaults and attaching the shape to the level. onPress must run
 * before onDragEnd, since it creates the dragger that onDragEnd reads. For stairs a wall aligner
 * is also created and applied after every move, and the level's dimensions are refreshed against
 * the shape's area after each drag step.
 */
package com.ml.planik.command;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Snapper;
import com.ml.planik.attach.strategy.ShapeDragger;
import com.ml.planik.attach.strategy.WallAligner;
import com.ml.planik.a.shape.RectPair;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.PositionFinder;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.Shape.Connector;
import com.ml.planik.furniture.Stairs;
import com.ml.planik.view.AngleMarker;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

public final class FurnitureEdgeAction extends BaseInteractiveAction {
    private PositionFinder<Shape.Segment> dragger;
    private WallAligner edgeHelper;
    private final Connector furniture;
    /**
     * Width and height are the connector's X and Y extents at construction, used as the offset of
     * the second drag handle from the first.
     */
    private final double width;
    private final double height;

    public FurnitureEdgeAction(Connector furniture, Position from) {
        this.furniture = furniture;
        double x1 = furniture.getX1();
        double y1 = furniture.getY1();
        width = furniture.getX2() - x1;
        height = furniture.getY2() - y1;
    }

    /**
     * Drops the children of the position that line up with neither end of the connector.
     */
    private void removeOutsidePoints(Position position) {
        if (position.children == null) {
            return;
        }
        double x1 = furniture.getX1();
        double y1 = furniture.getY1();
        double x2 = furniture.getX2();
        double y2 = furniture.getY2();
        for (int i = 0; i < position.children.length; i++) {
            // A child survives only when GeometryUtils.distanceToLineLength, given one connector
            // end and the line from the position to that child, comes out near zero; other entries
            // are set to null in place, so the array keeps its length and callers must expect null
            // entries.
            if (!(GeometryUtils.isNearZero(GeometryUtils.distanceToLineLength(x1, y1, position.x, position.y,
                    position.children[i].getX(), position.children[i].getY())) ||
                    GeometryUtils.isNearZero(GeometryUtils.distanceToLineLength(x2, y2, position.x, position.y,
                            position.children[i].getX(), position.children[i].getY())))
                    ) {
                position.children[i] = null;
            }
        }
    }

    @Override
    public boolean onClick(PlanController controller, Model model, Level level,
                           PlanView view, double x, double y) {
        view.clearSelection();
        view.refresh(true);
        // Remember the symbol size as default for this symbol
        String symbolKey = furniture.getShape().getSymbolKey();
        // Shapes without a symbol key store no size defaults; the keys are prefixed per symbol, so
        // each symbol keeps its own width and height.
        if (symbolKey != null) {
            controller.document.setFloat("defSymbolWidth:" + symbolKey, (float) furniture.getShape().getMarginX());
            controller.document.setFloat("defSymbolHeight:" + symbolKey, (float) furniture.getShape().getMarginY());
        }
        furniture.getShape().attachTo(level, com.ml.planik.model.Tool.ToolAction.MOVE_FURNITURE_EDGE);
        return true;
    }

    @Override
    public boolean onPress(PlanController controller, Model model, Level level, PlanView view, HitResult[] hits) {
	    view.setMarker(new AngleMarker(this.furniture));
	    Snapper snapHelper = ShapeDragger.createSnapHelper(furniture.getShape(), model, level);
        double x1 = furniture.getX1();
        double y1 = furniture.getY1();
        Position position = furniture.to.getPosition();
        // The metric is a rect pair built from the connector's end points plus the offset from its
        // first end to the connected position.
        final com.ml.planik.a.shape.Shape shape = new RectPair(x1, y1, furniture.getX2(), furniture.getY2(), position.x - x1, position.y - y1);
        dragger = new PositionFinder<Shape.Segment>(
                new Shape.Segment(furniture), snapHelper) {

            @Override
            public com.ml.planik.a.shape.Shape getMetric() {
                return shape;
            }

            @Override
            protected void moveTo(Shape.Segment segment, double x1, double y1) {
                furniture.onPointer(segment, x1, y1);
            }

            // Two handles: index 0 at the segment start and index 1 offset by the connector's
            // width and height, so snapping can test both ends.
            @Override
            public int handleCount() {
                return 2;
            }

            @Override
            public double handleOffsetX(int index) {
                return index == 0 ? 0 : width;
            }

            @Override
            public double handleOffsetY(int index) {
                return index == 0 ? 0 : height;
            }
        };
        Shape f = furniture.getShape();
        // Only stairs get a wall aligner; for every other shape edgeHelper stays null and
        // alignment is skipped in onDragEnd.
        edgeHelper = f instanceof Stairs ? new WallAligner((Stairs) f) : null;
        return false;
    }

    @Override
    public boolean onDragEnd(Model model, Level level, PlanView view, double x, double y, int dragX, int dragY) {
        Position position = dragger.findPositionAt(x, y, view.bounds);
        if (edgeHelper != null) {
            // The geometry is recomputed before aligning, so the aligner works on the shape after
            // the move.
            furniture.getShape().updateGeometry();
            edgeHelper.align(level, view.bounds, false);
        }
        // A null position means no snap was found; it is still passed to setOverlay as null.
        if (position != null) {
            removeOutsidePoints(position);
        }
        view.setOverlay(position);
        for (Dimension d : level.dimensions) {
            d.refreshOn(furniture.getShape().area, furniture.getShape());
        }
        view.refresh(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return furniture.getShape().isVisible();
    }

}
