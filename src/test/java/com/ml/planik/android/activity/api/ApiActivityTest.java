/*
 * Drives ApiActivity under Robolectric the way an outside app calls it: each test builds an intent
 * with an action and a requestId, starts the activity through start, and then reads the result
 * code and result intent the activity set. Storage permission is granted and AsyncTask work runs
 * inline before setup, so any export has finished once the looper is idled. A TemporaryFolder
 * gives each test its own directory for plan files, so paths from one test never meet another's.
 */
package com.ml.planik.android.activity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.ProjectSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The order matters. Permission and the inline executor must be in place before setup runs
     * onCreate. The calling activity must be set on the shadow before setup, so the activity can
     * see who called it. The idle at the end flushes work posted to the main looper, such as
     * AsyncTask results.
     */
    private ApiActivity start(String caller, Intent request) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ApiActivity> controller = Robolectric.buildActivity(ApiActivity.class, request);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void aNewPlanIsEditedAndExportedForThePartnerApp() throws Exception {
        // The path extra is a directory. The test reads back the plan file the activity chose from
        // the editor intent instead of predicting its name.
        Intent request = new Intent("net.floorplancreator.action.new")
                .putExtra("requestId", "r1").putExtra("path", folder.getRoot().getPath());
        ApiActivity api = start("com.polygon.mobile", request);

        // The activity is expected to open the editor for a result, and the plan file must already
        // be written and non-empty at that point.
        Intent edit = shadowOf(api).getNextStartedActivityForResult().intent;
        assertEquals(PlanMieszkaniaActivity.class.getName(), edit.getComponent().getClassName());
        String planFile = edit.getStringExtra("path");
        assertTrue(planFile, new File(planFile).length() > 0);

        // the editor returns as PolygonProject.returnToActivity sets it
        shadowOf(api).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("path", planFile)
                .putExtra("requestId", "r1"));
        // Idling lets the export started by the editor's result finish and set the activity's own
        // result.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(api).getResultCode());
        Intent result = shadowOf(api).getResultIntent();
        // The requestId comes back unchanged, and drawing_fpc points at the file the editor saved.
        // The PNG and measurements files are new and must be non-empty.
        assertEquals("r1", result.getStringExtra("requestId"));
        assertEquals(planFile, result.getStringExtra("drawing_fpc"));
        assertTrue(new File(result.getStringExtra("drawing_png")).length() > 0);
        assertTrue(new File(result.getStringExtra("measurements_json")).length() > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void plansAreExportedInABatch() {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"a.fpb", "b.fpb"}) {
            // Each file is filled with the default project, so the batch has real content to
            // export; paths keeps the order in which the files were made.
            ProjectSource.PolygonProject plan = new ProjectSource.PolygonProject(new File(folder.getRoot(), name).getPath(), "r3", null);
            plan.writePlan(ListActivity.buildDefaultProject(RuntimeEnvironment.getApplication()));
            paths.add(plan.getFilePath());
        }
        ApiActivity api = start("com.polygon.mobile", new Intent("net.floorplancreator.action.export")
                .putExtra("requestId", "r3").putStringArrayListExtra("paths", paths));
        assertEquals(Activity.RESULT_OK, shadowOf(api).getResultCode());
        // The result extra is a serializable list of maps, one per input path in the same order,
        // as the index-by-index checks below assume.
        List<Map<String, String>> results = (List<Map<String, String>>) shadowOf(api).getResultIntent().getSerializableExtra("result");
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(paths.get(i), results.get(i).get("drawing_fpc"));
            assertTrue(new File(results.get(i).get("drawing_png")).length() > 0);
            assertTrue(new File(results.get(i).get("measurements_json")).length() > 0);
        }
    }

    @Test
    public void anotherAppIsRefused() {
        // A caller package other than the one the other tests use is refused during setup: the
        // result is cancelled, carries an error text, and the activity finishes.
        ApiActivity api = start("com.example.other", new Intent("net.floorplancreator.action.export").putExtra("requestId", "r2"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(api).getResultCode());
        assertTrue(shadowOf(api).getResultIntent().getStringExtra("error").contains("not authorized"));
        assertTrue(api.isFinishing());
    }
}
