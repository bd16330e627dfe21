/*
 * Runs the application's onCreate again on prepared preferences to check first-start defaults and
 * a settings migration. With a US SIM and only the old boolean sound setting present, it expects
 * "in" units and a grid size of 30.48. The boolean should be replaced by the default notification
 * sound URI, and three notification channels should be registered.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanikApplicationTest {
    @Test
    public void aFirstStartInTheUsGetsImperialDefaultsAndAnOldSoundSettingIsMigrated() {
        PlanikApplication app = (PlanikApplication) RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // clear() makes this look like a first start; commit writes synchronously, so onCreate
        // reads exactly this state.
        prefs.edit().clear().putBoolean("bluetoothNotificationSound", true).commit();

        app.onCreate();
        assertEquals("in", prefs.getString("units", null));
        assertEquals(30.48f, prefs.getFloat("gridSize", 0), 1e-6);
        // The old key must be removed, not merely ignored once the ringtone value is set.
        assertFalse(prefs.contains("bluetoothNotificationSound"));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), prefs.getString("bluetoothNotificationRingtone", null));
        assertEquals(3, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
    }
}
