/*
 * Prints the plan through the Android print framework as one PDF page. onStart turns the
 * page-margin preference into the margin field, onLayout builds a PdfPageLayout from the printer's
 * page size and margins, and onWrite renders the current level into that layout with PdfExporter.
 * The shared layout and margin fields make the framework's call order onStart, onLayout, onWrite
 * necessary.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.ml.planik.android.PreferencesUtil;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.android.export.PrintSettings;
import com.ml.planik.model.Model;
import com.ml.planik.platform.PdfExporter;
import com.ml.planik.platform.PdfPageLayout;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.ViewSettings;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints the current plan as a single PDF page.
 */
class PdfPrintAdapter extends PrintDocumentAdapter {
    /**
     * Built in onLayout and read in onWrite, so a write before any layout would have no page
     * geometry.
     */
    private PdfPageLayout layout;
    private final Context context;
    /**
     * Page margin from preferences, set in onStart and read in onLayout.
     */
    private int margin;
    private final Model plan;
    private final PlanView planView;

    PdfPrintAdapter(Context context, Model plan, PlanView planView) {
        this.context = context;
        this.plan = plan;
        this.planView = planView;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {
            // Mils are thousandths of an inch and there are 72 points per inch, hence the factor
            // 0.072; for example 8500 mils gives 612 points. Without a media size the page falls
            // back to 595 by 842 points.
            final int pageWidthPt = (newAttributes.getMediaSize() == null) ? 595 : (int)(0.072 * (double)newAttributes.getMediaSize().getWidthMils());
            final int pageHeightPt = (newAttributes.getMediaSize() == null) ? 842 : (int)(0.072 * (double)newAttributes.getMediaSize().getHeightMils());

            // The printer's minimum margins stay in mils and are passed to PdfPageLayout next to
            // the page size in points and the preference margin.
            int top = (newAttributes.getMinMargins() == null) ? 0 : newAttributes.getMinMargins().getTopMils();
            int bottom = (newAttributes.getMinMargins() == null) ? 0 : newAttributes.getMinMargins().getBottomMils();
            int left = (newAttributes.getMinMargins() == null) ? 0 : newAttributes.getMinMargins().getLeftMils();
            int right = (newAttributes.getMinMargins() == null) ? 0 : newAttributes.getMinMargins().getRightMils();
            layout = new PdfPageLayout(pageWidthPt, pageHeightPt, top, bottom, left, right, margin);

            final PrintDocumentInfo info = new PrintDocumentInfo.Builder(ExportHelper.buildFileName(plan) + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
            // A single page is always declared, and the layout is always reported as changed.
            callback.onLayoutFinished(info, true);
        }
    }

    @Override
    public void onStart() {
        // Page margins, converted from cm to points
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final float pageMarginsCm = PreferencesUtil.getFloatPreference(prefs, "pageMargins", 2.54f);
        // Divides centimetres by about 0.35278 and then multiplies by 10; the default 2.54 gives
        // 7.2 and then a margin of 72 points.
        final double pageMarginsPoints = pageMarginsCm / 0.35277777777777775;                
        margin = (int)(pageMarginsPoints * 10);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, final WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
        } else {
            final DisplayMode.TintedMode displayMode = new DisplayMode.TintedMode();
            // The bounds cover the current level only, and the planView state flags are passed
            // through to computeBounds.
            BoundingBox box = plan.getCurrentLevel().computeBounds(planView.isSelected(),
                    ViewSettings.isSymbolVisible(displayMode, plan) && !plan.getHideBackground(), planView.isEnabled(), planView.getUnit());
            // Bounds cover only the current level (a background that the plan hides left out), widened by the display
            // mode's expansion.
            box.expand(displayMode.getExpansion());

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            PrintSettings.apply(prefs, context.getResources(), displayMode, layout, box);
            
            // The exporter writes straight to the descriptor supplied by the print framework,
            // using the "fontsize" preference (default "s") and the layout from onLayout.
            PdfExporter exporter = new PdfExporter(new FileOutputStream(destination.getFileDescriptor()), context, displayMode, plan, prefs.getString("fontsize", "s"), layout);
            exporter.getCanvas().setUnit(planView.getUnit(), false);
            exporter.getCanvas().setShapesVisible(planView.isEnabled());
            exporter.getCanvas().setLabelsEnabled(planView.isSelected());
            exporter.getCanvas().setGridVisible(planView.isHovered());
            exporter.getCanvas().setRenderSettings(planView.renderSettings);
            // A one-element array lets the listener below record a failure, which then stops
            // onWriteFinished from also being reported.
            final boolean[] failed = { false };
            exporter.setErrorListener(new PdfExporter.ExportErrorListener() {
                @Override
                public void onError(IOException e) {
                    failed[0] = true;
                    callback.onWriteFailed(e.getMessage());
                }
            });
            exporter.export(true);
            if (!failed[0]) {
                // Page 0 alone is reported as written, matching the page count set in onLayout.
                callback.onWriteFinished(new PageRange[] { new PageRange(0, 0) });
            }
        }
    }
}
