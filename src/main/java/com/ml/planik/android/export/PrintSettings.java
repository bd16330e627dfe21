package com.ml.planik.android.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.baas.tg302.R;
import com.ml.planik.Selectable;
import com.ml.planik.android.MultiSelectListPreference;
import com.ml.planik.android.PreferencesUtil;
import com.ml.planik.model.Model;
import com.ml.planik.platform.PdfExporter;
import com.ml.planik.platform.PdfPageLayout;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Export to PDF: one page of the size, orientation, margins and scale the settings give
 * (pdfPageSize, pdfPageOrientation, pageMargins, pageScaling, scale, scales). {@link #apply} also
 * sets up the page of a printed plan.
 */
public class PrintSettings extends PlanExporter {
    /** Points per centimetre (72 points per inch). */
    private static final double POINTS_PER_CM = 72 / 2.54;

    public PrintSettings(Context context, OutputStream stream, Model plan, Selectable selectable) {
        super(context, stream, plan, selectable, new DisplayMode.TintedMode());
    }

    @Override
    PlanExporter export() throws IOException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final BoundingBox box = new BoundingBox(view);
        box.expand(displaySettings.getExpansion());
        final PdfPageLayout layout = createLayout(prefs, box);
        apply(prefs, context.getResources(), (DisplayMode.LabeledGridMode) displaySettings, layout, box);

        final PdfExporter exporter = new PdfExporter(stream, context, displaySettings, plan, fontSize, layout);
        exporter.getCanvas().setUnit(unit, false);
        exporter.getCanvas().setShapesVisible(all);
        exporter.getCanvas().setGridVisible(labels);
        exporter.getCanvas().setLabelsEnabled(measurements);
        if (plan.isMultipleLevelsAllowed()) {
            exporter.getCanvas().setPlan(plan.findSelectedLevel(), false);
        }
        exporter.setErrorListener(new PdfExporter.ExportErrorListener() {
            @Override
            public void onError(IOException e) {
                success = false;
            }
        });
        // ExportHelper closes the stream.
        exporter.export(false);
        return this;
    }

    /**
     * The page from pdfPageSize (a4, a3, a5, letter, legal) and pdfPageOrientation (auto follows
     * the shape of the plan), with the pageMargins (cm) all round.
     */
    static PdfPageLayout createLayout(SharedPreferences prefs, BoundingBox box) {
        final String size = prefs.getString("pdfPageSize", "a4");
        int w = 595, h = 842;
        if ("a3".equals(size)) {
            w = 842;
            h = 1191;
        } else if ("a5".equals(size)) {
            w = 420;
            h = 595;
        } else if ("letter".equals(size)) {
            w = 612;
            h = 792;
        } else if ("legal".equals(size)) {
            w = 612;
            h = 1008;
        }
        final String orientation = prefs.getString("pdfPageOrientation", "auto");
        final boolean landscape = "auto".equals(orientation) ? box.getWidth() > box.getHeight() : "landscape".equals(orientation);
        final int margin = (int) (PreferencesUtil.getFloatPreference(prefs, "pageMargins", 2.54f) * POINTS_PER_CM);
        return landscape ? new PdfPageLayout(h, w, 0, 0, 0, 0, margin) : new PdfPageLayout(w, h, 0, 0, 0, 0, margin);
    }

    /**
     * Sets the page and scale of a PDF display mode. pageScaling "fit" fills the page, "fixed"
     * draws at 1:scale, "auto" at the largest of the chosen scales (1:50, 1:100, ...) at which the
     * bounds fit, or fills the page when none does. A fixed scale is written under the plan.
     */
    public static void apply(SharedPreferences prefs, Resources res, DisplayMode.LabeledGridMode mode, PdfPageLayout layout, BoundingBox box) {
        final String scaling = prefs.getString("pageScaling", "fit");
        double ratio = 0;
        if ("fixed".equals(scaling)) {
            ratio = PreferencesUtil.getFloatPreference(prefs, "scale", 100);
        } else if ("auto".equals(scaling)) {
            // MultiSelectListPreference stores the scales joined by '|'
            for (String s : MultiSelectListPreference.split(prefs.getString("scales", null))) {
                final double r = Double.parseDouble(s);
                if ((ratio == 0 || r < ratio) && box.getWidth() * POINTS_PER_CM / r <= layout.getWidth()
                        && box.getHeight() * POINTS_PER_CM / r <= layout.getHeight()) {
                    ratio = r;
                }
            }
        }
        if (ratio > 0) {
            mode.setLayout(layout, POINTS_PER_CM / ratio, res.getString(R.string.settings_scale) + " 1:" + Math.round(ratio));
        } else {
            mode.setLayout(layout, 0, null);
        }
    }
}
