package com.ml.planik.view.draw;

import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Model;
import com.ml.planik.model.ModelListener;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.dxf.Renderer;

import java.util.Arrays;

/**
 * Paints the current level of a model in model coordinates: background images, floors, markings,
 * walls, openings, symbols, labels, dimensions and the view's extra layers, in that order.
 */
public class PlanView {

    private final com.ml.planik.view.PlanView view;
    private final Model model;
    private final DisplayMode mode;

    public PlanView(com.ml.planik.view.PlanView view, Model model, DisplayMode mode) {
        this.view = view;
        this.model = model;
        this.mode = mode;
    }

    public void paint(Canvas2 canvas, Model.Unit unit, boolean unitChanged) {
        final Level level = model.getCurrentLevel();
        if (level == null) {
            return;
        }
        if (unitChanged) {
            // Labels and dimensions show lengths, so their texts are laid out again.
            level.reset();
        }
        final Viewport viewport = view.getProjection();
        final com.ml.planik.view.PlanView.ColorRole walls = com.ml.planik.view.PlanView.ColorRole.WALLOUTLINE;

        final boolean symbols = view.isEnabled() && ViewSettings.isSymbolVisible(mode, model);
        if (symbols && !model.getHideBackground()) {
            // Background images lie under the whole plan, unless the plan's settings hide them.
            for (Shape shape : level.items.getAll()) {
                if (shape.isBackground()) {
                    shape.buildShapes(canvas, mode, viewport);
                }
            }
            canvas.setAlpha(1f);
        }
        // A room's outline runs round its walls; its walls layer is the floor inside them. The
        // outline is filled with the wall colour and the floor painted over it.
        for (Room room : level.rooms) {
            canvas.setColor(mode.adjustColor(mode.getFillColor(model)));
            canvas.fillPath(room.getPathView(canvas).path);
            canvas.setColor(mode.adjustColor(mode.getFloorColor(room)));
            canvas.fillPath(room.wallsLayer.getRenderer(canvas).path);
            // its free-standing walls, in the wall colour over the floor
            canvas.setColor(mode.adjustColor(mode.getFillColor(model)));
            for (Wall wall : room.walls) {
                canvas.fillPath(wall.getWallArea(canvas).path);
            }
            // the room's markings over its floor (null while it has none)
            if (room.collectPieces(false) != null) {
                for (Marking marking : room.collectPieces(false)) {
                    canvas.setColor(mode.adjustColor(marking.color));
                    canvas.fillPath(marking.getView(canvas).path);
                }
            }
        }
        if (level.markings != null) {
            for (Marking marking : level.markings) {
                canvas.setColor(mode.adjustColor(marking.color));
                canvas.fillPath(marking.getView(canvas).path);
            }
        }
        // The level below (the view's mapStyle, set with the level) shows dashed where the plan allows it.
        if (view.mapStyle != null && model.isMultipleLevelsAllowed()) {
            canvas.setStroke(1, true, 5, 5);
            view.mapStyle.render(canvas).draw(canvas, mode);
        }
        canvas.setStroke(walls.width, true);
        canvas.setColor(mode.adjustColor(mode.getOutlineColor()));
        for (Room room : level.rooms) {
            canvas.drawPath(room.getPathView(canvas).path);
            canvas.drawPath(room.wallsLayer.getRenderer(canvas).path);
            for (Wall wall : room.walls) {
                canvas.drawPath(wall.getWallArea(canvas).path);
            }
        }
        // Walls with markings draw their marked stretches.
        for (ModelListener marked : level.selection) {
            marked.accept(canvas);
        }
        final com.ml.planik.view.PlanView.ColorRole doors = com.ml.planik.view.PlanView.ColorRole.DOOROUTLINE;
        for (Door door : level.sortedPoints.items()) {
            final Door.Shape geometry = door.getGeometry(model, level);
            final Renderer opening = geometry.getRenderer(canvas);
            canvas.setColor(mode.adjustColor(com.ml.planik.view.PlanView.ColorRole.WINDOWFILL.fill));
            canvas.fillPath(opening.path);
            canvas.setColor(mode.adjustColor(doors.color));
            canvas.setStroke(doors.width, true);
            canvas.drawPath(opening.path);
            // The leaf and its swing, as the DXF export writes them.
            geometry.impl.buildShapes(canvas, mode, viewport);
        }
        if (symbols) {
            for (Shape shape : level.items.getAll()) {
                // Shapes that the plan's settings hide (priority 0, as the hit test skips them) are left out.
                if (!shape.isBackground() && shape.getPriority(model) != 0) {
                    canvas.setStroke(1, true);
                    shape.buildShapes(canvas, mode, viewport);
                }
            }
            canvas.setAlpha(1f);
        }
        if (view.isSelected()) {
            for (StyledLabel label : level.labels.getLabels()) {
                label.drawLabel(canvas, mode, true, unit, level);
            }
            for (Room room : level.rooms) {
                for (StyledLabel label : room.getLabels()) {
                    label.drawLabel(canvas, mode, true, unit, level);
                }
            }
        }
        // Dimensions show in every mode that is not restricted (ViewSettings.isDimensionVisible, which also asks
        // the mode's showsDimensions and the grid's view mode, decides PlanView's grid)
        if (ViewSettings.showInvisible || !mode.isRestricted()) {
            drawDimensions(canvas, level.dimensions, viewport, unit);
            // The selection's dimensions (a selected door's, PlanController.applyTarget) are drawn as the level's.
            if (model.getFurnitureItems() != null) {
                drawDimensions(canvas, Arrays.asList(model.getFurnitureItems()), viewport, unit);
            }
            // The walls' automatic dimensions go with the measurements, as the exports fit and write them.
            if (view.isSelected()) {
                for (Dimension dimension : level.walls.buildItems()) {
                    canvas.setStroke(1, true);
                    dimension.drawDimensions(canvas, mode, viewport, unit, true, null);
                }
            }
        }
        if (view.layers != null) {
            // The layers place themselves in screen coordinates, so the viewport's transform is undone for them.
            canvas.save();
            Position screenOrigin = viewport.toModelInto(0, 0, new Position(0, 0));
            canvas.translate(screenOrigin.x, screenOrigin.y);
            canvas.scale(1 / viewport.scale);
            for (OpeningView layer : view.layers) {
                layer.draw(canvas, mode, viewport, view);
            }
            canvas.restore();
        }
    }

    /** A dimension's line, then its lengths, as the level's dimensions show. */
    private void drawDimensions(Canvas2 canvas, Iterable<Dimension> dimensions, Viewport viewport, Model.Unit unit) {
        for (Dimension dimension : dimensions) {
            canvas.setStroke(1, true);
            dimension.draw(canvas);
            dimension.drawDimensions(canvas, mode, viewport, unit, true, null);
        }
    }
}
