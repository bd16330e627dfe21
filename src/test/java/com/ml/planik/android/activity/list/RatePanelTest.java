/*
 * Checks when the rate panel shows on the list screen and what its button does. The launch counter
 * is preset and the EULA accepted. The list is started once with only the default plan, and the
 * panel stays hidden; it is started again after two more plans are added, and the panel shows.
 * Pressing the rate button starts a VIEW intent for the app's store page, hides the panel and
 * stores plan_rated as true.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatePanelTest {
    @Test
    public void theRatePanelShowsFromTheEleventhStartWithThreePlansAndOpensTheStore() throws Exception {
        TestApp.forgetDatabase();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("eulaAccepted", true).putInt("ratePanelDisplay", 10).commit();

        // the default plan alone is too few
        ListActivity list = Robolectric.setupActivity(ListActivity.class);
        assertEquals(View.GONE, list.findViewById(R.id.list_rate_panel).getVisibility());

        PlanDatabase store = PlanDatabase.getInstance(app).open();
        store.addPlan(ListActivity.buildDefaultProject(app));
        store.addPlan(ListActivity.buildDefaultProject(app));
        store.endSession();
        list = Robolectric.setupActivity(ListActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_rate_panel).getVisibility());
        list.findViewById(R.id.list_rate_button).performClick();
        Intent market = shadowOf(list).getNextStartedActivity();
        // Other activities may be started first, so intents are skipped until the VIEW one. The
        // loop assumes such an intent exists.
        while (!Intent.ACTION_VIEW.equals(market.getAction())) {
            market = shadowOf(list).getNextStartedActivity();
        }
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertEquals(View.GONE, list.findViewById(R.id.list_rate_panel).getVisibility());
        assertTrue(prefs.getBoolean("plan_rated", false));
    }
}
