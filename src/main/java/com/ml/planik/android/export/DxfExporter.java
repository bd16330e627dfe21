/*
 * Writes the plan's current level as a DXF drawing through DxfWriter. export first builds an
 * off-screen ExportSurface, which also creates the PlanView held in canvas. It then fits the
 * display settings to the view bounds and opens the writer with the canvas projection. Dimensions
 * go out first through writeAll, then the level outline, fixtures and item shapes, doors and room
 * labels, level labels and an optional dashed map overlay. finishEntities comes last, and the unit
 * field must already have been set through setup.
 */
package com.ml.planik.android.export;

import android.content.Context;

import com.ml.planik.Filter;
import com.ml.planik.Selectable;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Fixture;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2.ActivityListener;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.dxf.DxfWriter.LineStyle;
import com.ml.planik.view.dxf.Drawable;
import com.ml.planik.view.dxf.Polyline;
import com.ml.planik.view.dxf.Renderer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Export to DXF.
 */
class DxfExporter extends PlanExporter {
    /**
     * ZoomedMode is the display mode used for all DXF geometry; a non-null selectable supplies the
     * unit and visibility flags through setup.
     */
    DxfExporter(Context context, OutputStream stream, Model plan, Selectable selectable) {
        super(context, stream, plan, selectable, new DisplayMode.ZoomedMode());
    }

    /**
     * Visits every StyledLabel of the group with the writer, so each label writes its own entities
     * in the given unit.
     */
    private void drawItems(DxfWriter exporter, final Level level, Unit unit, final ItemGroup items) throws IOException {
        for (StyledLabel label : items.getLabels()) {
            label.accept(exporter, unit, level);
        }
    }

    /**
     * Exports each prebuilt drawable with the inherited unit field, not a parameter.
     */
    private void drawLabels(DxfWriter exporter, Level level, List<Drawable> labels) throws IOException {
        for (Drawable d : labels) {
            d.export(exporter, unit, level);
        }
    }

    @Override
    PlanExporter export() throws IOException {
        // Creating the surface assigns canvas as a side effect, so it must come before every
        // canvas call below; the view bounds are truncated to whole pixels.
        final ActivityListener dummy = createSurface((int) view.getWidth(), (int) view.getHeight());
        canvas.updateViewport();
        BoundingBox bounds = new BoundingBox();
        displaySettings.fitBounds(bounds, dummy, canvas.getProjection());
        // The writer gets a metric flag that is true whenever the unit is not imperial.
        DxfWriter exporter = new DxfWriter(view, stream, context.getAssets(), !unit.imperial, canvas.getProjection());

        final Level level = plan.getCurrentLevel();
        // The listener feeds each candidate dimension to the filter: the level's own dimensions
        // always, and dimensions built from the walls only when canvas.isSelected() is true.
        exporter.writeAll(new Filter.Listener<Dimension>() {
            @Override
            public void accept(Filter<Dimension> filter) {
                for (Dimension d: level.dimensions) {
                    filter.matches(d);
                }
                if (canvas.isSelected()) {
                    for (Dimension d: level.walls.buildItems()) {
                        filter.matches(d);
                    }
                }
            }
        }, unit);
        
        // draw outline
        level.getOutline().render(null).export(exporter, unit, level);

        // draw fixture and furniture labels and shapes
        if (canvas.isHovered()) {
            // Fixtures from canvas.plan are drawn as dashed polylines; shapes that are not
            // fixtures, hidden fixtures and fixtures without a polyline are skipped.
            if (canvas.plan != null) {
                for (Shape shape : canvas.plan.items.all()) {
                    if (!(shape instanceof Fixture)) {
                        continue;
                    }
                    Fixture dimensionShape = (Fixture) shape;
                    if (!dimensionShape.isVisibleInPlan()) {
                        continue;
                    }
                    Polyline p = dimensionShape.getPolyline();
                    if (p != null) {
                        p.exportStyled(exporter, unit, level, 0, LineStyle.DASHED);
                    }
                }
            }

            // Background and resizable items are left out; each remaining item exports its built
            // shapes first, then its own labels.
            for (Shape s : level.items.all()) {
                if (!s.isBackground() && !s.isResizable()) {
                    drawLabels(exporter, level, s.buildShapes(null, displaySettings, canvas.getProjection()));
                    drawItems(exporter, level, unit, s);
                }
            }
        }
        

        // doors and cutouts
        for (Room r : level.rooms) {
            // Doors are collected from both the edges and the walls of each room, and each door's
            // geometry is rebuilt against the plan and level before export.
            for (Wall2 w : r.edges) {
                for (Door d : w.getItemIndex().items()) {
                    drawLabels(exporter, level, d.getGeometry(plan, level).impl.buildShapes(null, displaySettings, canvas.getProjection()));
                }
            }
            for (Wall w : r.walls) {
                for (Door d : w.getItemIndex().items()) {
                    drawLabels(exporter, level, d.getGeometry(plan, level).impl.buildShapes(null, displaySettings, canvas.getProjection()));
                }
            }
            
            // Room labels are written after that room's doors.
            drawItems(exporter, level, unit, r);
        }        
        drawItems(exporter, level, unit, level.labels);
        
        
        // The map overlay is drawn dashed, and its style is reset to null afterwards so the
        // renderer is not left dashed.
        if (plan.isMultipleLevelsAllowed() && canvas.mapStyle != null && displaySettings.isShowing()) {
            final Renderer map = canvas.mapStyle.render(null);
            map.setStyle(LineStyle.DASHED);
            map.export(exporter, unit, level);
            map.setStyle(null);
        }
        // Closes the entity section; success keeps its default of true, so a DXF export reports
        // success unless an exception escapes.
        exporter.finishEntities();

        return this;
    }
}
