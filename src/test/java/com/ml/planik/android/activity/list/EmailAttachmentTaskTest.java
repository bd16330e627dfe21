package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.support.v4.content.FileProvider;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailAttachmentTaskTest {
    @Test
    public void theAttachmentReachesTheListRecreatedWhileItWasWritten() throws Exception {
        // FileProvider keeps the files folder of the first test that shared a file
        Field sharedRoots = FileProvider.class.getDeclaredField("sCache");
        sharedRoots.setAccessible(true);
        ((Map<?, ?>) sharedRoots.get(null)).clear();
        Field instance = PlanDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("eulaAccepted", true).commit();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity before = controller.get();
        ShadowLooper.idleMainLooper();
        final long planId = ((ListView) before.findViewById(R.id.list_plans)).getAdapter().getItemId(0);
        final List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        before.onContextItemSelected(new RoboMenuItem(R.id.list_context_email) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, planId);
            }
        });
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // the screen turns while the file is written
        ListActivity after = controller.recreate().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (Runnable r : new ArrayList<>(background)) {
            r.run();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(after).getNextStartedActivity().getAction());
        assertNull(shadowOf(before).getNextStartedActivity());
    }
}
