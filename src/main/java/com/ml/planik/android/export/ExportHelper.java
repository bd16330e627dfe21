/*
 * Drives plan export from the user's choice of format to a written file and its share or save
 * outcome. showExportDialog lists the formats the FeatureManager allows and may show an upgrade
 * prompt first. startExport then checks for an empty level and runs ExportTask in the background
 * on a Model built from the plan. The task resolves the target file and calls exportToFile, which
 * picks the PlanExporter for the format and deletes the file when writing throws or the exporter
 * reports failure. The task then shares the file or reports where it was saved, and the dialog and
 * exportToFile test access with the same conditions.
 */
package com.ml.planik.android.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.Selectable;
import com.ml.planik.android.ArrayListAdapter;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.ProgressAsyncTask;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.android.ShopActivity;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Exports plans.
 */
public class ExportHelper {
    /**
     * Two-digit year down to seconds, twelve digits with no separators; it is appended to names
     * saved to storage, so saves made in different seconds get different names.
     */
    private static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

    /**
     * Without full access, DXF, SVG and PDF exports are written from
     * PlanDatabase.createDefaultPlan() instead of the given plan, and so are PNG and JPEG exports
     * without basic or full access. IMAGE_FREE and JSON are never swapped, and nothing is swapped
     * when features is null; for example, SVG with only basic access writes the default plan. The
     * result pairs the exporter's success with the image-only failed flag.
     */
    public static ExportResult exportToFile(Model plan, Selectable selectable, Context context, ExportFormat format, FeatureManager features, File file) throws IOException {
        if (features != null && ((format == ExportFormat.DXF || format == ExportFormat.SVG || format == ExportFormat.PDF) && !features.hasFullAccess()
                || (format == ExportFormat.IMAGE_PNG || format == ExportFormat.IMAGE_JPEG) && (!features.hasBasicAccess() && !features.hasFullAccess()))) {
            plan = PlanDatabase.createDefaultPlan();
        }
        PlanExporter exporter = null;
        // The file is created or truncated before dispatch, and removed if export throws.
        FileOutputStream stream = new FileOutputStream(file);
        boolean failed = false;
        boolean done = false;
        try {
        switch (format) {
        case SVG:
            exporter = new SvgExporter(context, stream, plan, selectable).export();
            break;
        case DXF:
            exporter = new DxfExporter(context, stream, plan, selectable).export();
            break;
        case IMAGE_FREE:
        case IMAGE_PNG:
        case IMAGE_JPEG:
            // IMAGE_FREE always uses size index 2, which is 1024 pixels on the long side; the
            // other image formats read imageSize and default to index 1, which is 1600.
            exporter = new ImageExporter(context, stream, plan, selectable, format, new DisplayMode.FillTextMode(), format == ExportFormat.IMAGE_FREE ? "2" : PreferenceManager.getDefaultSharedPreferences(context).getString("imageSize", "1"));
            exporter.setFloor(format == ExportFormat.IMAGE_FREE ? -1 : 0);
            exporter.export();
            // failed is only read for image formats and stays false for every other format, so no
            // warning toast follows them.
            failed = ((ImageExporter) exporter).isFailed();
            break;
        case PDF:
            exporter = new PrintSettings(context, stream, plan, selectable).export();
            break;
        case JSON:
            exporter = new JsonExporter(context, stream, plan).export();
            break;
        }
        // Flushing inside the try means a failed flush also leaves done false, so the file is
        // removed.
        stream.flush();
        done = true;
        } finally {
            stream.close();
            if (!done) {
                file.delete();
            }
        }

        // An exporter can finish without throwing and still report failure, for example an image
        // whose every size attempt failed; its partial file is removed as well.
        if (!exporter.isSuccess()) {
            file.delete();
        }

        return new ExportResult(exporter.isSuccess(), failed);
    }

    /**
     * Returns a FloorPlanCreator folder directly under external storage, creating it with mkdir
     * when absent; the directory is returned whether or not creation succeeded.
     */
    public static File getExportDir() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "FloorPlanCreator");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * A null title becomes unnamed, and the current level's label is appended in parentheses only
     * when the plan has more than one level and the label is not blank. Characters reserved on
     * common file systems are removed, runs of whitespace collapse to one space, and the result is
     * trimmed and cut to 180 characters. For example, title A/B: plan with level Ground on a
     * two-level plan gives AB plan (Ground).
     */
    public static String buildFileName(Model plan) {
        String fileName = plan.getTitle();
        if (fileName == null) {
            fileName = "unnamed";
        }
        if (plan.getLevelCount() > 1 && !GeometryUtils.isBlank(plan.getCurrentLevel().getLabel())) {
            fileName += " (" + plan.getCurrentLevel().getLabel() + ")";
        }
        fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");
        fileName = fileName.replaceAll("\\s+", " ").trim();
        if (fileName.length() > 180) {
            fileName = fileName.substring(0, 180);
        }
        // An empty result or one of the relative directory names falls back to project.
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            fileName = "project";
        }
        return fileName;
    }

    /**
     * Builds a list dialog of export formats and starts the chosen one; forSd selects saving to
     * storage over sharing, and saveAndQuit adds a button that closes the plan.
     */
    public static void showExportDialog(final Model plan, final PlanView canvas, final PlanMieszkaniaActivity activity, final FeatureManager features, final boolean forSd, boolean saveAndQuit) {
        final ArrayListAdapter<ExportFormat> adapter = new ArrayListAdapter<ExportFormat>(activity) {
            {
                // Set up export formats
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // PDF is listed only on API level 19 and above.
                    addEntry(new Item<ExportFormat>(ExportFormat.PDF, R.string.plan_share_pdf, R.drawable.ic_pdf));
                }
                addEntry(new Item<ExportFormat>(ExportFormat.IMAGE_PNG, R.string.plan_share_image, R.drawable.ic_image));
                addEntry(new Item<ExportFormat>(ExportFormat.IMAGE_JPEG, R.string.plan_share_image_jpeg, R.drawable.ic_image));
                addEntry(new Item<ExportFormat>(ExportFormat.DXF, R.string.plan_share_dxf, R.drawable.ic_acad));
                addEntry(new Item<ExportFormat>(ExportFormat.SVG, R.string.plan_share_svg, R.drawable.ic_svg));
                // The free image entry appears only for users with neither basic nor full access,
                // and then only when ads are not shown or some access is held.
                if (!features.hasBasicAccess() && !features.hasFullAccess() && (!features.showsAds() || features.hasAnyAccess())) {
                    addEntry(new Item<ExportFormat>(ExportFormat.IMAGE_FREE, R.string.plan_share_image_free, R.drawable.ic_image));
                }
                if (features.hasPolygon()) {
                    addEntry(new Item<ExportFormat>(ExportFormat.JSON, R.string.plan_share_measurement_points, R.drawable.ic_json));
                }
            }
        };
        LayoutInflater factory = LayoutInflater.from(activity);
        // One-element holder so the listeners created below can dismiss the dialog, which exists
        // only once show() returns at the end.
        final AlertDialog[] dialogs = new AlertDialog[1];

        View exportDialog = factory.inflate(R.layout.export_dialog, null);
        ListView list = (ListView) exportDialog.findViewById(R.id.export_formats);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list dialog is dismissed before any upgrade prompt or export begins.
                dialogs[0].dismiss();
                final ExportFormat format = adapter.getEntry(position).value;
                // This is the same access test as exportToFile; the prompt requests BASIC for PNG
                // or JPEG and FULL for DXF, SVG or PDF. Its neutral button still exports, and
                // exportToFile then writes the default plan. Its positive button opens the shop
                // with request code 1102 for storage or 1101 for sharing.
                if ((format == ExportFormat.DXF || format == ExportFormat.SVG || format == ExportFormat.PDF)
                        && !features.hasFullAccess() || (format == ExportFormat.IMAGE_PNG || format == ExportFormat.IMAGE_JPEG) && (!features.hasBasicAccess() && !features.hasFullAccess())) {
                    final FeatureManager.Feature requestFeature = format == ExportFormat.IMAGE_PNG || format == ExportFormat.IMAGE_JPEG ?
                            FeatureManager.Feature.BASIC : FeatureManager.Feature.FULL;
                    new AlertDialog.Builder(activity)
                    .setTitle(R.string.fullversion_title)
                    .setMessage(R.string.plan_share_full_message)
                    .setNeutralButton(R.string.plan_share_full_demo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startExport(plan, canvas, activity, format, features, forSd);
                        }
                    })
                    .setPositiveButton(R.string.plan_share_full_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShopActivity.launch(activity, requestFeature, forSd ? 1102 : 1101);
                        }
                    })
                    .setNegativeButton(R.string.buy_help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, HelpActivity.class)
                            .putExtra("page", "pricing.html"));
                        }
                    }).show();
                    return;
                }
                
                startExport(plan, canvas, activity, format, features, forSd);
            }
        });
        
        if (saveAndQuit) {
            LinearLayout headers = (LinearLayout) exportDialog.findViewById(R.id.export_header);
            headers.setVisibility(View.VISIBLE);

            Button button = new Button(activity);
            button.setText("Save and quit");
            headers.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs[0].dismiss();
                    activity.closePlan();
                }
            });
        }
        
        // Assigned before any click can reach the listeners that read dialogs[0].
        dialogs[0] = new AlertDialog.Builder(activity).setTitle(forSd ? R.string.plan_share_sd : R.string.plan_share).setView(exportDialog)
                .show();
    }

    /**
     * Reports true only when the level has no rooms, no non-background furniture when
     * includeFurniture is set, and no level labels when labels is set. For example, a level with
     * no rooms and one label counts as empty when labels is false and as not empty when it is
     * true.
     */
    public static boolean isEmptyExport(Level level, boolean includeFurniture, boolean labels) {
        if (level.getRoomCount() != 0) {
            return false;
        }
        if (includeFurniture) {
            for (Shape s : level.furniture.items) {
                if (!s.isBackground()) {
                    return false;
                }
            }
        }
        // Returns false when labels are counted and at least one exists.
        if (!(!labels || level.labels.getLabels().isEmpty())) {
            return false;
        }
        return true;
    }
    
    /**
     * The empty check counts furniture when canvas.isHovered() is true and labels when
     * canvas.isEnabled() is true. A non-empty level is exported from a new Model built from plan
     * with a fresh IdGenerator, not from plan itself.
     */
    private static void startExport(Model plan, PlanView canvas, Activity activity, ExportFormat format, FeatureManager features, boolean forSd) {
        if (ExportHelper.isEmptyExport(plan.getCurrentLevel(), canvas.isHovered(), canvas.isEnabled()) ) {
            Toast.makeText(activity, R.string.plan_share_empty, Toast.LENGTH_LONG).show();
        } else {
            Model copy = new Model(plan, new IdGenerator()); 
            
            new ExportTask(copy, canvas, activity, format, features, forSd).execute(new Void[0]);
        }
    }

    /**
     * Each format carries its file extension, the MIME type used for sharing, and whether it is a
     * raster image that gets a media scan after saving to storage.
     */
    public enum ExportFormat {
        IMAGE_FREE("png", "image/png", true), DXF("dxf", "application/dxf", false), IMAGE_PNG("png", "image/png", true),
        IMAGE_JPEG("jpeg", "image/jpeg", true), SVG("svg", "image/svg+xml", false),
        PDF("pdf", "application/pdf", false), JSON("json", "application/json", false);
        final String extension;
        final String mimeType;
        final boolean raster;

        private ExportFormat(String extension, String mimeType, boolean raster) {
            this.extension = extension;
            this.mimeType = mimeType;
            this.raster = raster;
        }
    }

    /**
     * showMessage comes from ImageExporter.isFailed, so it is set only when at least one image
     * size attempt threw.
     */
    public static final class ExportResult {
        public final boolean success;
        private final boolean showMessage;

        private ExportResult(boolean success, boolean showWarning) {
            this.success = success;
            this.showMessage = showWarning;
        }

        public void showResult(final Context c) {
            if (showMessage) {
                // Success with the flag set means a smaller size was written after a larger one
                // failed, which gives a warning; without success the fatal message is shown.
                Toast.makeText(c, success ? R.string.plan_share_image_oom : R.string.plan_share_image_oom_fatal, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs exportToFile off the UI thread and reports the outcome on the activity; errorMessage
     * carries an exception's message from the background run to the result handler.
     */
    private final static class ExportTask extends ProgressAsyncTask {
        private final Model plan;
        private final File file;
        private final boolean forSd;
        private String errorMessage;
        private final FeatureManager features;
        private final PlanView canvas;
        private final ExportFormat format;

        private ExportTask(final Model plan, PlanView canvas, final Activity activity, ExportFormat f, final FeatureManager features, boolean forSd) {
            super(activity, "Exporting...", true, false);
            this.plan = plan;
            this.canvas = canvas;
            this.format = f;
            this.features = features;
            this.forSd = forSd;
            // The name is the sanitised plan title, plus a space and a timestamp when saving to
            // storage, plus the format extension; runExport reports a null file as a failed
            // export.
            this.file = ShareHelper.resolveShareFile(activity, buildFileName(plan) + (forSd ? " " + FILE_DATE_FORMAT.format(new Date()) : "") + "." + f.extension, forSd);
        }

        protected ExportResult runExport(Void... params) {
            Activity a = getActivity();
            // A null result means there is no activity, and onExportFinished then shows nothing.
            if (a == null) {
                return null;
            }
            try {
                if (file == null) {
                    return new ExportResult(false, false);
                }
                return ExportHelper.exportToFile(plan, canvas, a, format, features, file);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
                PlanikApplication.reportCrash(Log.getStackTraceString(e), a);
                return new ExportResult(false, false);
            }
        }

        @Override
        protected void onResult(Object r, Activity a) {
            onExportFinished((ExportResult) r, a);
        }

        protected void onExportFinished(ExportResult result, final Activity activity) {
            if (activity == null || result == null) {
                return;
            }
            result.showResult(activity);
            // A saved file gets a toast with its path, and a raster file also gets a media scan; a
            // shared file goes to a chooser with the format's MIME type and the plan title.
            if (result.success) {
                if (forSd) {
                    if (format.raster) {
                        ShareHelper.scanMediaFile(file, activity);
                    }
                    Toast.makeText(activity, "Saved to " + file.getPath(), Toast.LENGTH_LONG).show();
                } else {
                    activity.startActivity(Intent.createChooser(ShareHelper.createSendIntent(file, format.mimeType, activity), activity.getResources().getString(R.string.menu_share) + " " + plan.getTitle()));
                }
            } else {
                // The failure toast appends the exception message when one was captured.
                Toast.makeText(activity, "Export failed" + (errorMessage != null ? ": " + errorMessage : ""), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Delegates to runExport, whose ExportResult becomes the Object passed to onResult.
            return runExport((Void[]) params);
        }
    }
}
