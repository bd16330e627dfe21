/*
 * Serves requests from one caller package that carry a requestId. "new" writes a default plan into
 * a temporary file and then opens it like "open", which checks the file and hands it to the
 * editor. "export" renders a list of project files to PNG and JSON. When the editor returns,
 * exportProject runs the same export for the single edited file, and BatchExportTask does the
 * loading and rendering off the main thread and builds the result intent.
 */
package com.ml.planik.android.activity.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ml.planik.FeatureManager;
import com.ml.planik.Selectable;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.ProjectSource.PolygonProject;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action handler identified by request id.
 */
class RequestHandler extends BaseHandler {

    RequestHandler(Intent intent, ApiActivity activity) {
        super(intent, activity);
    }

    @Override
    public void run() {

        // Grants the polygon feature with a "-" source if it is not yet present, before any action
        // runs.
        FeatureManager fm = FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity));
        if (!fm.hasPolygon()) {
            fm.applyPurchases(FeatureManager.Feature.POLYGON.key, "-", true, false);
        }

        String action = intent.getAction();

        String requestId = intent.getStringExtra("requestId");
        // Both values are needed, and the message echoes them so a null shows which one was
        // missing.
        if (action == null || requestId == null) {
            activity.finishWithError("Missing action or requestId: " + action + ", " + requestId);
            return;
        }

        PolygonProject fpcProject = new PolygonProject(intent);

        // An unknown action falls through the switch and leaves the activity open with nothing
        // running.
        switch (action) {
            // No break here: after the default plan is written, the open case checks the new file
            // and starts the check task.
            case "net.floorplancreator.action.new":
                fpcProject.createTempFile();
                fpcProject.writePlan(ListActivity.buildDefaultProject(activity));
                // then go to open
            case "net.floorplancreator.action.open":
                if (!new File(fpcProject.getFilePath()).exists()) {
                    activity.finishWithError("File not found");
                    return;
                }
                new ApiActivity.ProjectCheckTask(fpcProject, activity).execute();
                break;
            case "net.floorplancreator.action.export":
                activity.showImportScreen("Exporting...");
                new BatchExportTask(intent, activity, false).execute();
                break;
        }
    }


    @Override
    public void exportProject(Intent intent) {
        // Called with the editor's result intent, whose "path", "requestId" and "taskId" extras
        // describe the one file to export.
        new BatchExportTask(intent, activity, true).execute();
    }

    /**
     * Loads each project in paths, writes a PNG image and a JSON measurement file beside it, and
     * collects their paths into one map per project. The first outdated, unreadable or failing
     * project stops the batch, and its message becomes the error result. With no error, the maps
     * are returned together, or as separate extras for a single export.
     */
    private static class BatchExportTask extends AsyncTask<Void, Integer, String> {

        private final Selectable displayOptions;
        private final String taskId;
        private final WeakReference<ApiActivity> activityRef;
        /**
         * One map per exported project, in the order of paths, filled on the background thread and
         * read in deliverResult.
         */
        private final List<Map<String, String>> results = new ArrayList<>();
        private final List<String> paths;
        private final String requestId;
        private final FeatureManager licence;
        private final boolean singleExport;

        private BatchExportTask(Intent intent, ApiActivity activity, boolean singleExport) {
            this.singleExport = singleExport;
            this.requestId = intent.getStringExtra("requestId");
            this.taskId = intent.getStringExtra("taskId");
            if (singleExport) {
                // A single export wraps the one "path" extra in a list so exportAll handles both
                // cases alike.
                this.paths = new ArrayList<>(1);
                paths.add(intent.getStringExtra("path"));
            } else {
                this.paths = intent.getStringArrayListExtra("paths");
            }
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            // Display settings come from the default preferences, with centimetres and all three
            // flags on when unset.
            final Unit unit = Unit.CM.fromKey(pref.getString("units", Unit.CM.key));
            final boolean showDescriptions = pref.getBoolean("descriptions", true);
            final boolean showSymbols = pref.getBoolean("symbolsVisible", true);
            final boolean showDimensions = pref.getBoolean("dimensions", true);

            // Maps the preferences onto Selectable: isSelected gives dimensions, isHovered gives
            // symbols and isEnabled gives descriptions.
            displayOptions = new Selectable() {

                @Override
                public boolean isSelected() {
                    return showDimensions;
                }

                @Override
                public boolean isHovered() {
                    return showSymbols;
                }

                @Override
                public boolean isEnabled() {
                    return showDescriptions;
                }

                @Override
                public Unit getUnit() {
                    return unit;
                }
            };
            this.licence = FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity));
            activityRef = new WeakReference<>(activity);
        }

        protected String exportAll(Void... voids) {
            ApiActivity activity = activityRef.get();
            if (activity == null) {
                return "Activity closed";
            }
            // Each project is loaded into a fresh Model and IdGenerator, so nothing carries over
            // between files.
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);

                PolygonProject fpcProject = new PolygonProject(path, requestId, taskId);

                if (fpcProject.isOutdated()) {
                    return "Newer version detected";
                }

                Model model = new Model();
                if (!LevelLoader.readLevel(fpcProject.openStream(), model,
                        new IdGenerator())) {
                    return "Error loading project: " + path;
                }
                try {
                    String baseFileName = fpcProject.getBaseName();

                    File pngFile = new File(baseFileName + "png");

                    // Without basic or full access the image uses the IMAGE_FREE format; otherwise
                    // it uses plain PNG.
                    ExportHelper.exportToFile(model, displayOptions, activity,
                            !licence.hasBasicAccess() && !licence.hasFullAccess() ?
                                    ExportHelper.ExportFormat.IMAGE_FREE :
                                    ExportHelper.ExportFormat.IMAGE_PNG,
                            licence, pngFile);

                    File jsonFile = new File(baseFileName + "json");

                    ExportHelper.exportToFile(model, displayOptions, activity,
                            ExportHelper.ExportFormat.JSON,
                            licence, jsonFile);

                    Map<String, String> item = new HashMap<>();
                    item.put("name", model.getTitle());
                    item.put("drawing_fpc", fpcProject.getFilePath());
                    item.put("drawing_png", pngFile.getAbsolutePath());
                    item.put("measurements_json", jsonFile.getAbsolutePath());

                    results.add(item);
                    // Progress is i*100/size after item i, so with four paths the bar shows 0, 25,
                    // 50 and 75.
                    this.publishProgress(i * 100 / paths.size());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return "Export failed: " + path;
                }
            }
            return null;
        }

        protected void deliverResult(String errorMessage) {
            ApiActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (errorMessage != null) {
                activity.finishWithError(errorMessage);
            } else {
                Intent data = new Intent();
                // The ids come from the intent that started the activity, not from the intent this
                // task was built with.
                data.putExtra("requestId", activity.getIntent().getStringExtra("requestId"));
                data.putExtra("taskId", activity.getIntent().getStringExtra("taskId"));
                if (singleExport) {
                    // A single export has exactly one path, so reaching here without an error
                    // means its map was added.
                    Map<String, String> item = results.get(0);
                    data.putExtra("name", item.get("name"));
                    data.putExtra("drawing_fpc", item.get("drawing_fpc"));
                    data.putExtra("drawing_png", item.get("drawing_png"));
                    data.putExtra("measurements_json", item.get("measurements_json"));
                } else {
                    // A batch returns the whole list of maps under "result", which needs the
                    // Serializable cast for putExtra.
                    data.putExtra("result", (Serializable) results);
                }
                activity.finishWithResult(data);
            }
        }

        protected void reportProgress(Integer... integers) {
            ApiActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateProgress(integers[0]);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return exportAll(voids);
        }

        @Override
        protected void onPostExecute(String aVoid) {
            deliverResult(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }
    }
}
