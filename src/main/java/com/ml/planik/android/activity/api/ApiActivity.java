/*
 * Entry screen for outside apps. It picks a handler from the caller's package, makes sure file
 * permission is granted, then runs the handler, which ends the activity through finishWithResult
 * or finishWithError. Editor and picker screens that handlers launch report back through
 * onActivityResult: request code 66 sends the edited project to exportProject, and 42 passes a
 * chosen project id to openProject. ProjectCheckTask checks a project off the main thread before
 * the editor opens.
 */
package com.ml.planik.android.activity.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.android.PermissionHelper;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.ProjectSource.FileProject;

import java.lang.ref.WeakReference;

/**
 * Android API communication screen.
 */
public class ApiActivity extends Activity {

    /**
     * Only set by showImportScreen and null until then, which is why updateProgress checks it.
     */
    private ProgressBar progressBar;
    private BaseHandler handler;

    void updateProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    void finishWithResult(Intent data) {
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Returns RESULT_CANCELED with the message under the "error" extra and closes the screen.
     */
    void finishWithError(String message) {
        Intent data = new Intent();
        data.putExtra("error", message);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * Swaps in the progress layout with a bar running from 0 to 100 and shows the passed text as
     * the label.
     */
    void showImportScreen(String titleStringId) {
        setContentView(R.layout.import_activity);
        progressBar = ((ProgressBar) findViewById(R.id.import_progress));
        progressBar.setMax(100);
        ((TextView) findViewById(R.id.import_label)).setText(titleStringId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 66 is the code ProjectCheckTask uses to open the editor and 42 the one UserHandler uses
        // for the project list; any other code, or a result that is not OK, cancels the request.
        if (resultCode == RESULT_OK && requestCode == 66) {
            handler.exportProject(data);
        } else if (resultCode == RESULT_OK && requestCode == 42) {
            handler.openProject(data.getLongExtra("id", -1));
        } else {
            finishWithError("Cancelled");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();

        if (request == null) {
            finish();
            return;
        }

        // getCallingPackage is only known when the activity was started for a result, so the
        // calling activity's package is the fallback.
        String packageName = getCallingPackage();
        if (packageName == null) {
            ComponentName caller = getCallingActivity();
            if (caller != null) {
                packageName = caller.getPackageName();
            }
        }
        if (packageName == null) {
            finishWithError("Cannot read caller package name");
            return;
        }

        // Only these two packages get a handler; any other caller is refused and handler stays
        // null.
        switch (packageName) {
            case "com.polygon.mobile":
                handler = new RequestHandler(request, this);
                break;
            case "se.meps.damageinspection":
                handler = new UserHandler(request, this);
                break;
            default:
                finishWithError("Package " + packageName + " not authorized to use the API");
        }

        if (handler == null) return;

        // If permission still has to be asked for, run waits for onRequestPermissionsResult.
        if (!PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.FILE_OPEN)) {
            return;
        }

        handler.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.PermissionType requestedPermission = PermissionHelper.handlePermissionResult(this, findViewById(R.id.coordinatorLayout), requestCode, grantResults);
        // FILE_OPEN means the permission came through, so the deferred run happens now; NONE means
        // it was refused.
        switch (requestedPermission) {
            case FILE_OPEN:
                handler.run();
                break;

            case NONE:
                finishWithError("User did not grant permission to access filesystem");
                break;
        }
    }

    /**
     * Checks on a background thread whether the project file is outdated, then on the main thread
     * either fails the request or opens the editor with code 66. The activity is held weakly so a
     * closed screen is not kept alive, and the result is dropped if the activity is gone.
     */
    static class ProjectCheckTask extends AsyncTask<Void, Void, String> {
        private final FileProject project;
        private final WeakReference<ApiActivity> activityRef;

        ProjectCheckTask(FileProject project, ApiActivity activity) {
            this.project = project;
            this.activityRef = new WeakReference<>(activity);
        }

        protected String checkVersion(Void... voids) {
            if (project.isOutdated()) {
                return "Newer version detected";
            }
            return null;
        }

        protected void handleCheckResult(String errorMessage) {
            ApiActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (errorMessage != null) {
                activity.finishWithError(errorMessage);
            } else {
                Intent intent = new Intent(activity, PlanMieszkaniaActivity.class);
                project.writeToIntent(intent);
                activity.startActivityForResult(intent, 66);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return checkVersion(voids);
        }

        @Override
        protected void onPostExecute(String aVoid) {
            handleCheckResult(aVoid);
        }
    }
}
