/*
 * Reproduces a screen rotation in the middle of the email export. The background task is queued
 * but held, the list activity is recreated, and only then does the queued work run. The checks
 * require the progress dialog to stay visible across the recreation, and the chooser to be started
 * from the new activity and not from the old one.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.baas.tg302.R;
import com.ml.planik.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailAttachmentTaskTest {
    @Test
    public void theAttachmentReachesTheListRecreatedWhileItWasWritten() throws Exception {
        TestApp.forgetSharedFiles();
        TestApp.forgetDatabase();
        TestApp.acceptEula();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity before = controller.get();
        ShadowLooper.idleMainLooper();
        ListView plans = (ListView) before.findViewById(R.id.list_plans);
        final List<Runnable> background = new ArrayList<>();
        // Collecting runnables instead of running them keeps the export pending until the test
        // runs it after recreate.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        TestApp.touchRow(plans, 0, true);
        TestApp.pickFromMenu(R.id.list_context_email);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // the screen turns while the file is written
        ListActivity after = controller.recreate().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A copy is iterated because running a task may queue more work into the same list.
        for (Runnable r : new ArrayList<>(background)) {
            r.run();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(after).getNextStartedActivity().getAction());
        assertNull(shadowOf(before).getNextStartedActivity());
    }
}
