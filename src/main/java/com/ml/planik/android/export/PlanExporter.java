/*
 * Base for the exporters: holds the target stream, plan, display mode and export options, and
 * builds an off-screen PlanView for formats that render through it. The constructor applies the
 * selectable's unit and flags through setup, which also computes the view bounds. createSurface
 * then makes an ExportSurface whose constructor replaces canvas and copies those options onto it,
 * so setup must run before createSurface. Subclasses implement export and report their outcome
 * through success.
 */
package com.ml.planik.android.export;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ml.planik.Selectable;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.model.Tool;
import com.ml.planik.platform.Canvas2.ActivityListener;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.ViewSettings;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports a plan to a specific format.
 */
public abstract class PlanExporter {
    /** Unit to use */
    protected Model.Unit unit;
    /**
     * Set from selectable.isEnabled() and applied to the canvas through setShapesVisible.
     */
    protected boolean all;
    /**
     * Set from isHovered() and applied with setGridVisible.
     */
    protected boolean labels;
    /**
     * Set from isSelected(), applied with setLabelsEnabled and passed to computeBounds.
     */
    protected boolean measurements;
    /** Relevant view coordinates */
    protected BoundingBox view;
    /**
     * Reassigned by each ExportSurface; null until createSurface runs.
     */
    protected PlanView canvas;
    /**
     * Created once by getModel and shared by every surface of this exporter.
     */
    private PlanController model;
    /**
     * Set through setFloor; ExportHelper passes -1 for free images and 0 for other image formats.
     */
    private int floor;
    /**
     * Starts true, so an exporter that never changes it reports success.
     */
    protected boolean success = true;
    protected final Context context;
    protected final OutputStream stream;
    protected final Model plan;
    protected final DisplayMode displaySettings;
    protected final String fontSize;
    
    protected PlanExporter(Context context, OutputStream stream, Model plan, Selectable selectable, DisplayMode settings) {
        this.context = context;
        this.stream = stream;
        this.plan = plan;
        this.displaySettings = settings;
        if (selectable != null) {
            setup(selectable.getUnit(), selectable.isEnabled(), selectable.isHovered(), selectable.isSelected());
        }
        // Font size preference, defaulting to s, which ImageExporter passes to BitmapCanvas.
        fontSize =  PreferenceManager.getDefaultSharedPreferences(context).getString("fontsize", "s");
    }

    /**
     * The controller keeps the listener of the first surface that asks; later surfaces reuse the
     * same controller.
     */
    protected PlanController getModel(ActivityListener dummy) {
        if (model == null) {
        model = new PlanController(null, plan, dummy, null, null);
        }
        
        return model;
    }

    abstract PlanExporter export() throws IOException;

    protected ActivityListener createSurface(int width, int height) {
        return new ExportSurface(width, height, displaySettings);
    }
    
    
    protected class ExportSurface implements ActivityListener {
        private final int width;
        private final int height;

        private ExportSurface(int width, int height, DisplayMode settings) {
            this.width = width;
            this.height = height;
            // Constructing the surface assigns the outer canvas field.
            canvas = new PlanView(this, plan, settings);
            canvas.setShapesVisible(all);
            canvas.setGridVisible(labels);
            canvas.setLabelsEnabled(measurements);
            canvas.setModel(getModel(this));
            canvas.setUnit(unit, false);
            // On plans that allow several levels, the canvas shows the level returned by
            // findSelectedLevel.
            if (plan.isMultipleLevelsAllowed())
                canvas.setPlan(plan.findSelectedLevel(), false);
        }

        /**
         * These listener callbacks do nothing, since an export surface has no screen to refresh
         * and no dialog to show.
         */
        @Override
        public void invalidate() {
        }

        @Override
        public void showMessage(int id, boolean warning, String... params) {
        }

        @Override
        public void onToolChanged(Tool tool, boolean forced) {
        }

        @Override
        public PlanView getCanvas() {
            return canvas;
        }

        @Override
        public void refreshCanvas(boolean focus) {
        }

        @Override
        public void showColorPicker(boolean empty, int[] oldAlignmentGuides, int redrawDrap,
                PlanController controller) {
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public void setKeepScreenOn(boolean keepScreenOn) {
            // Do nothing
        }
        
        @Override
        public void setUnit(Unit unit) {
            // Do nothing
        }
    }

    /**
     * Sets the export options and computes the bounds of the exported area.
     */
    public final BoundingBox setup(Unit unit, boolean all, boolean labels, boolean measurements) {
        this.unit = unit;
        this.all = all;
        this.labels = labels;
        this.measurements = measurements;
        final Level level = plan.getCurrentLevel();
        // Recomputed on each call from measurements, all, unit and symbol visibility under this
        // display mode; a background that the plan hides is left out of the frame.
        this.view = level.computeBounds(measurements, ViewSettings.isSymbolVisible(displaySettings, plan) && !plan.getHideBackground(), all, unit);
        return view;
    }

    public final void setFloor(int i) {
        this.floor = i;
    }

    public final boolean isSuccess() {
        return success;
    }
}
