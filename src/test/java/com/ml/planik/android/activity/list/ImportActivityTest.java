/*
 * Covers two ways ImportActivity receives a plan file: through the list's import picker after an
 * email export wrote data.fpc, and through a VIEW intent carrying a file URI. In the first test,
 * storage permission is withheld until ImportActivity asks for it, and the test answers the
 * request by hand; in the second it is granted up front. Both tests read the imported record back
 * from PlanDatabase and compare its model with the source plan's, and the first also checks that
 * import made a new record with its own id.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    @Test
    public void anEmailedProjectFileIsImportedAsANewPlanAndOpened() throws Exception {
        TestApp.forgetSharedFiles();
        TestApp.forgetDatabase();
        TestApp.acceptEula();
        // With AsyncTask work running inline, export and import finish inside the calls that start
        // them, so only the main looper needs idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ListActivity> shown = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = shown.get();
        ListView plans = (ListView) list.findViewById(R.id.list_plans);
        ShadowLooper.idleMainLooper();
        long planId = plans.getAdapter().getItemId(0);
        TestApp.touchRow(plans, 0, true);
        TestApp.pickFromMenu(R.id.list_context_email);
        ShadowLooper.idleMainLooper();
        // The email export leaves its file in the app's files directory; its non-empty content is
        // then used as the file to import.
        File fpc = new File(list.getFilesDir(), "data.fpc");
        assertTrue(fpc.length() > 0);

        // the picker's answer is handed to the import screen; it first asks for storage access
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        // importProject starts the picker. Its result is faked with a file extra naming the
        // exported file, and the list then starts ImportActivity with the intent the test reuses
        // below.
        list.importProject();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("file", fpc.getPath()));
        Intent importIntent = shadowOf(list).getNextStartedActivity();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, importIntent).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(importer).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded on the application before the callback arrives, so the permission
        // state and the callback's result agree.
        importer.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        Intent editor = shadowOf(importer).getNextStartedActivity();
        assertEquals(PlanMieszkaniaActivity.class.getName(), editor.getComponent().getClassName());
        long imported = editor.getLongExtra("projectId", -1);
        // A different id holding an identical trimmed model shows the plan was copied into a new
        // record.
        assertTrue(imported != planId);
        PlanDatabase store = PlanDatabase.getInstance(importer).open();
        assertEquals(store.getPlanRecord(planId).model.trim(), store.getPlanRecord(imported).model.trim());
        assertTrue(importer.isFinishing());
        // back from the editor, the list shows the imported plan
        shown.pause().stop().restart().resume();
        assertEquals(2, plans.getAdapter().getCount());
    }

    @Test
    public void aPlainJsonPlanFileOpenedFromAnotherAppIsImported() throws Exception {
        TestApp.forgetDatabase();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlanDatabase store = PlanDatabase.getInstance(RuntimeEnvironment.getApplication()).open();
        // The source plan is stored first, so its model text can be taken as the database keeps
        // it; the session is ended before the file is written.
        long planId = store.addPlan(ListActivity.buildDefaultProject(RuntimeEnvironment.getApplication()));
        String model = store.getPlanRecord(planId).model.trim();
        store.endSession();
        File fpc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.fpc");
        try (FileWriter out = new FileWriter(fpc)) {
            // The file is a JSON object with a modified timestamp string and the model under data.
            // The last check shows that the timestamp is parsed in yyyyMMddHHmmss form into the
            // record's modified millis.
            out.write(new JSONObject().put("modified", "20240102030405").put("data", model).toString());
        }

        // the manifest's VIEW filter hands the file over
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(fpc))).setup().get();
        ShadowLooper.idleMainLooper();
        long imported = shadowOf(importer).getNextStartedActivity().getLongExtra("projectId", -1);
        // store is opened again after the earlier endSession before the new record is read.
        PlanDatabase.PlanRecord record = store.open().getPlanRecord(imported);
        assertEquals(model, record.model.trim());
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse("20240102030405").getTime(), record.modified);
    }
}
