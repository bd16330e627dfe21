/*
 * Exercises the settings screen the way a user would. click finds a preference's row in the
 * screen's root adapter, clicks it and returns the dialog opened last. Tests then fill the dialog,
 * press its positive button, idle the main looper and read the default shared preferences the
 * screen writes to. The cases are a checkbox and its summary, a length filled from a meter
 * broadcast, a palette colour, the scale set, the ad banner after EULA acceptance, and email
 * validation.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.baas.tg302.R;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;
import com.ml.planik.view.ColorPalette;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity settings;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        // as the plan list's drawer opens it
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        // The same default preferences store the screen writes to.
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    /**
     * Matches the row by identity with the Preference object and clicks it as a tap would. If the
     * key isn't on the root screen, nothing is clicked.
     */
    private AlertDialog click(String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference preference = settings.findPreference(key);
        android.widget.ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                screen.onItemClick(settings.getListView(), null, i, 0);
            }
        }
        // A checkbox opens no dialog, so this can return an older dialog or null; callers that
        // click checkboxes ignore the return value.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCheckedOptionAndAMeasuredSnapSpacingAreSaved() {
        click("doorDimAll");
        assertTrue(prefs.getBoolean("doorDimAll", false));
        assertEquals(settings.getString(R.string.settings_dimensions_door_ref_summary_on),
                settings.findPreference("doorDimAll").getSummary().toString());

        // a laser meter's reading goes into the open length dialog
        AlertDialog snapSpacing = click("snapSpacing");
        // A broadcast with the meter's action and a "value" extra of 250.0 stands in for a
        // reading. The open length dialog is expected to take it, so OK saves 250.
        LocalBroadcastManager.getInstance(settings).sendBroadcast(
                new Intent(BluetoothService.broadcastFilter.getAction(0)).putExtra("value", 250.0));
        ShadowLooper.idleMainLooper();
        snapSpacing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(250f, prefs.getFloat("snapSpacing", 0), 1e-3);
    }

    @Test
    public void aPaletteColourAndAScaleSetAreSaved() {
        AlertDialog colour = click("defRoomColor");
        ViewGroup palette = (ViewGroup) colour.findViewById(R.id.pickerPalette);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(1).performClick();
        colour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ColorPalette.LABEL.colors[1], prefs.getInt("defRoomColor", 0));

        // the scale set is enabled only for automatic page scaling; the default 50|100|200 gets 20
        assertFalse(settings.findPreference("scales").isEnabled());
        prefs.edit().putString("pageScaling", "auto").commit();
        // Rebuilt so the screen reads the new pageScaling when it starts and enables "scales".
        settings = Robolectric.setupActivity(SettingsActivity.class);
        AlertDialog scales = click("scales");
        // Item 0 is 20; checking it yields 20|50|100|200, in ascending order.
        scales.getListView().performItemClick(null, 0, 0);
        scales.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("20|50|100|200", prefs.getString("scales", null));
    }

    @Test
    public void anUnpaidUserWhoAcceptedTheEulaSeesABanner() {
        // A German SIM makes the EULA apply, so no banner is expected until it is accepted.
        shadowOf((TelephonyManager) settings.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        settings = Robolectric.setupActivity(SettingsActivity.class);
        ViewGroup ads = (ViewGroup) settings.findViewById(R.id.adList);
        // Two seconds of looper time give a delayed banner time to be added before the count is
        // checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("the EULA is pending", 0, ads.getChildCount());

        prefs.edit().putBoolean("eulaAccepted", true).commit();
        // A fresh screen is needed so the stored acceptance is read at start.
        settings = Robolectric.setupActivity(SettingsActivity.class);
        ads = (ViewGroup) settings.findViewById(R.id.adList);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
    }

    @Test
    public void anEmailWithoutAtIsRefused() {
        // Opens the EditTextPreference's dialog; the text is then set directly in its EditText.
        click("syncEmail");
        ((EditTextPreference) settings.findPreference("syncEmail")).getEditText().setText("nobody");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Nothing is stored for "nobody", and the error string is shown as a toast instead.
        assertNull(prefs.getString("syncEmail", null));
        assertEquals(settings.getString(R.string.settings_sync_email_error), ShadowToast.getTextOfLatestToast());
    }
}
