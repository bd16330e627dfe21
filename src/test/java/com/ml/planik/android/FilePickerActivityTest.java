/*
 * Checks the file picker against real files on Robolectric's simulated external storage. Each test
 * writes library or project files into a folder, grants the storage permission and makes async
 * tasks run inline. It then opens the picker with the file type the importing screen passes. Rows
 * are read through the list adapter, where getView starts loading a preview. Idling the main
 * looper lets each preview drawable arrive before it is asserted. The library test also clicks its
 * row and checks the path handed back.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.model.Model;
import com.ml.planik.platform.impl.FilePlanStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    @Test
    public void libraryFilesOnStorageAreListedWithAPreviewAndTheChosenOneReturned() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        folder.mkdirs();
        StringWriter symbol = new StringWriter();
        // An empty Model serialised by FilePlanStore gives the symbol body stored in the library
        // entry.
        FilePlanStore.writePlan(new Model(), new BufferedWriter(symbol));
        File library = new File(folder, "mine.fpl");
        // a user library as its export writes it
        try (Writer out = new OutputStreamWriter(new DeflaterOutputStream(new FileOutputStream(library)))) {
            // The XML goes through DeflaterOutputStream, so it is zlib-compressed. The plan text
            // sits in CDATA, so its own markup is not parsed as part of the entry.
            out.write("<userlibrary version=\"122\"><entry title=\"Sofa\"><![CDATA[" + symbol + "]]></entry></userlibrary>");
        }
        // An empty file with another extension; the count of 1 below requires it to be left out of
        // the list.
        new File(folder, "notes.txt").createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work now runs on the calling thread, so the folder scan and preview loading
        // finish synchronously and only their posted results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // as the user library's import asks for a file
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                FilePickerActivity.createIntent(RuntimeEnvironment.getApplication(), FilePickerActivity.FileType.LIBRARY)).setup().get();
        // Delivers the scan's posted results to the list's adapter.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) picker.findViewById(R.id.filepicker_list);
        ListAdapter files = list.getAdapter();
        assertEquals(1, files.getCount());
        View row = files.getView(0, null, list);
        // Preview decoding starts in getView; idling hands the image to the row's ImageView.
        ShadowLooper.idleMainLooper();
        // The label is the path relative to external storage, not the absolute path.
        assertEquals("Download/mine.fpl", ((TextView) row.findViewById(R.id.filepicker_file)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.filepicker_preview)).getDrawable());

        // Clicking row 0 is expected to set RESULT_OK, put the absolute path in the "file" extra
        // and finish the picker.
        list.performItemClick(row, 0, files.getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(library.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void projectFilesOfBothKindsAreListedWithPreviews() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Plans");
        folder.mkdirs();
        // a partner app's plan file and a shared project file with the plan inside
        ProjectSource.PolygonProject fpb = new ProjectSource.PolygonProject(new File(folder, "a.fpb").getPath(), "r", null);
        fpb.writePlan(ListActivity.buildDefaultProject(RuntimeEnvironment.getApplication()));
        // The .fpc content is the model text of a plan first stored in the database, wrapped as
        // the "data" field of a JSON object.
        PlanDatabase store = PlanDatabase.getInstance(RuntimeEnvironment.getApplication()).open();
        String model = store.getPlanRecord(store.addPlan(ListActivity.buildDefaultProject(RuntimeEnvironment.getApplication()))).model;
        try (Writer out = new FileWriter(new File(folder, "b.fpc"))) {
            out.write(new JSONObject().put("data", model.trim()).toString());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // as the plan list's import asks for a file
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                FilePickerActivity.createIntent(RuntimeEnvironment.getApplication(), FilePickerActivity.FileType.PROJECT)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) picker.findViewById(R.id.filepicker_list);
        // Both kinds are expected in the list: the .fpb file and the .fpc file.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ShadowLooper.idleMainLooper();
            // The file name is the failure message, so a missing preview names the file it belongs
            // to.
            assertNotNull(((TextView) row.findViewById(R.id.filepicker_file)).getText().toString(),
                    ((ImageView) row.findViewById(R.id.filepicker_preview)).getDrawable());
        }
    }
}
