/*
 * Drives the first-run licence flow under Robolectric. With a German SIM country, starting the
 * plan list is expected to redirect to the EULA screen. Clicking its button is expected to store
 * "eulaAccepted" and, once the main looper advances, start the plan list again and finish. The
 * default shared preferences carry the acceptance from the EULA screen to
 * EulaActivity.isEulaSatisfied.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.baas.tg302.R;
import com.ml.planik.android.activity.list.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {
    @Test
    public void inTheEuThePlanListAsksForTheEulaAndAcceptingItLeadsBack() throws Exception {
        // The database singleton keeps the first context it was given, so clearing it lets this
        // test's new application be used.
        TestApp.forgetDatabase();
        Context app = RuntimeEnvironment.getApplication();
        // The SIM country decides whether the EULA is asked for; "de" is the case where it must
        // be.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        Intent eulaIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eulaIntent.getComponent().getClassName());

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
        // Checked before the click, so a pass proves the click wrote the flag rather than an
        // earlier test.
        assertFalse(prefs.getBoolean("eulaAccepted", false));
        eula.findViewById(R.id.eula_button).performClick();
        assertTrue(prefs.getBoolean("eulaAccepted", false));
        // The list is only expected to start after the main looper advances; 500 ms of simulated
        // time lets that posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ListActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        assertTrue(eula.isFinishing());
        assertTrue(EulaActivity.isEulaSatisfied(prefs, eula));
    }
}
