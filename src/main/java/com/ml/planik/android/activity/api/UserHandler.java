/*
 * Serves requests from the other caller package, keyed by a "UserId" extra and checked against a
 * stored license status before any action runs. "pick" opens the project list with code 42, and
 * the chosen id comes back to openProject. "new" and "open" go through the check task to the
 * editor, whose result comes back to exportProject. ExportTask renders one PNG per level plus a
 * JSON description, and LicenseTask refreshes the stored status in the background.
 */
package com.ml.planik.android.activity.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.Selectable;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.activity.list.ApiRequest;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.ProjectSource.CabProject;
import com.ml.planik.android.activity.plan.ProjectSource.IdProject;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.measure.MeasurementJsonExporter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Action handler with CAB user ID.
 */
class UserHandler extends BaseHandler {

    UserHandler(Intent intent, ApiActivity activity) {
        super(intent, activity);
    }

    @Override
    public void run() {
        // Ids that GeometryUtils.isBlank rejects end the request at once.
        String userId = intent.getStringExtra("UserId");
        if (GeometryUtils.isBlank(userId)) {
            activity.finishWithError("Missing UserId value");
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String status = pref.getString("cabLic", null);
        boolean clean = "ko".equals(status);
        // refresh the license status when unknown, refused or older than 365 days
        if (clean || status == null || pref.getLong("cabLicDate", 0) + 365 * 86400000L < new Date().getTime()) {
            new LicenseTask(this).execute(userId);
        }
        // A "ko" status ends this request even though the refresh was just started, so the caller
        // has to retry once the new status is stored.
        if (clean) {
            activity.finishWithError("Missing license. Refreshing license information. Please try again in a moment...");
            return;
        }

        // Only reached with a status other than "ko"; the polygon feature is then granted with the
        // "cab" source if it is missing.
        FeatureManager fm = FeatureManager.fromStore(SharedPreferencesStore.fromPreferences(pref));
        if (!fm.hasPolygon()) {
            fm.applyPurchases(FeatureManager.Feature.POLYGON.key, "cab", true, false);
        }

        String action = intent.getAction();

        if (action == null) {
            activity.finishWithError("Missing action");
            return;
        }

        CabProject fpcProject = new CabProject(intent);

        // Any other action, including "export", leaves the switch with nothing started.
        switch (action) {
            case "net.floorplancreator.action.pick":
                Intent list = new Intent(activity, ListActivity.class);
                list.setAction("pick_project");
                activity.startActivityForResult(list, 42);
                break;
            // The missing break sends the freshly written temp file through the same open checks.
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
        }
    }

    @Override
    public void openProject(long id) {
        // Reads the picked project into a new Model, and a load failure cancels the request.
        IdProject project = new IdProject(id, activity);
        Model model = new Model();
        if (!LevelLoader.readLevel(project.openStream(), model,
                new IdGenerator())) {
            activity.finishWithError("Problem loading the project");
        } else {
            project.onPlanLoaded(model);

            // simulate choose result
            CabProject fpcProject = new CabProject(this.intent);
            fpcProject.createTempFile();
            fpcProject.writePlan(model);

            Intent intent = new Intent();
            fpcProject.writeToIntent(intent);
            exportProject(intent);
        }
    }

    @Override
    public void exportProject(Intent intent) {
        // Each export gets its own task, which reads the display preferences when it is created.
        new ExportTask(activity).execute(intent);
    }

    /**
     * Exports one project on a background thread: each level is selected in turn and drawn to its
     * own PNG, then the whole model becomes JSON text. Its fields are written by
     * exportInBackground and read in deliverResult, which puts them in the result intent.
     */
    private static class ExportTask extends AsyncTask<Intent, Void, String> {

        private final Selectable displayOptions;
        private final WeakReference<ApiActivity> activityRef;
        private String metaData;
        private String projectFile;
        private ArrayList<String> imageFiles = new ArrayList<>();

        private ExportTask(ApiActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            // Uses the same preference mapping and defaults as the batch export: isSelected gives
            // dimensions, isHovered gives symbols and isEnabled gives descriptions.
            final Unit unit = Unit.CM.fromKey(pref.getString("units", Unit.CM.key));
            final boolean showDescriptions = pref.getBoolean("descriptions", true);
            final boolean showSymbols = pref.getBoolean("symbolsVisible", true);
            final boolean showDimensions = pref.getBoolean("dimensions", true);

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
        }

        protected String exportInBackground(Intent... intents) {
            ApiActivity activity = activityRef.get();
            if (activity == null) {
                return "Activity closed";
            }

            CabProject fpcProject = new CabProject(intents[0]);

            if (fpcProject.isOutdated()) {
                return "Newer version detected";
            }

            projectFile = fpcProject.getFilePath();

            Model model = new Model();
            if (!LevelLoader.readLevel(fpcProject.openStream(), model,
                    new IdGenerator())) {
                return "Error loading project: " + fpcProject.getFilePath();
            }
            try {
                String baseFileName = fpcProject.getBaseName();

                for (Level l : model.getLevels()) {
                    model.selectLevel(l.getId());
                    // export png
                    File pngFile = new File(baseFileName + "_" + l.getIndex() + ".png");
                    // A null licence is passed here and the format is always IMAGE_PNG, unlike the
                    // batch export.
                    ExportHelper.exportToFile(model,
                            displayOptions, activity,
                            ExportHelper.ExportFormat.IMAGE_PNG,
                            null, pngFile);
                    imageFiles.add(pngFile.getAbsolutePath());
                }

                // store json meta data
                metaData = MeasurementJsonExporter.buildingsToJson(model).toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                return "Export failed: " + fpcProject.getFilePath();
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
                // ProjectFile is the project's file path, ImageFiles lists the PNG paths in level
                // order and MetaData is the JSON string.
                data.putExtra("ProjectFile", projectFile);
                data.putExtra("ImageFiles", imageFiles);
                data.putExtra("MetaData", metaData);
                activity.finishWithResult(data);
            }
        }

        @Override
        protected String doInBackground(Intent... infoModels) {
            return exportInBackground(infoModels);
        }

        @Override
        protected void onPostExecute(String aVoid) {
            deliverResult(aVoid);
        }
    }

    /**
     * Sets the license status field.
     */
    private static class LicenseTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the handler weakly; once it is gone, the request is sent without an activity and
         * the answer is not stored.
         */
        private final WeakReference<UserHandler> handlerRef;

        private LicenseTask(UserHandler handler) {

            this.handlerRef = new WeakReference<>(handler);
        }

        protected String fetchLicense(String... strings) {
            try {
                // The request body carries a fixed "customer" value and sends the user id as
                // "email".
                JSONObject body = new JSONObject();
                body.put("customer", "2");
                body.put("email", strings[0]);

                UserHandler handler = handlerRef.get();

                ApiRequest request = new ApiRequest("partner",
                        handler == null ? null : handler.activity);
                request.write(body.toString());
                return request.readResponse();
            } catch (Exception e) {
                return null;
            }
        }

        protected void storeLicense(String lic) {
            UserHandler handler = handlerRef.get();
            if (handler == null) {
                return;
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(handler.activity);
            SharedPreferences.Editor edit = pref.edit();
            // A "cab" answer renews the date that starts the 365-day window, a "ko" answer also
            // removes the polygon purchase, and any non-null answer becomes the new status.
            if ("cab".equals(lic)) {
                edit.putLong("cabLicDate", new Date().getTime());
            } else if ("ko".equals(lic)) {
                // license refused, revoke the polygon feature
                FeatureManager fm = FeatureManager.fromStore(SharedPreferencesStore.fromPreferences(pref));
                fm.removePurchases(FeatureManager.Feature.POLYGON.key);
            }
            if (lic != null) {
                edit.putString("cabLic", lic);
            }
            edit.apply();
        }

        @Override
        protected String doInBackground(String... strings) {
            return fetchLicense(strings);
        }

        @Override
        protected void onPostExecute(String aVoid) {
            storeLicense(aVoid);
        }
    }
}
