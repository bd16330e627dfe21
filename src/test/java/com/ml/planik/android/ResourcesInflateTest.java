/*
 * Inflates every layout defined in the app's own res folder and loads the settings XML, so a
 * broken view class or a mismatched preference type fails here. A plain Application is configured,
 * so none of the app's start-up code runs. Host supplies an AppCompat-themed activity context for
 * inflating, and Settings a PreferenceActivity to load preferences into. Names listed in
 * NOT_YET_COMPILED are skipped, and the set is empty.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.baas.tg302.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesInflateTest {
    /** A bare screen of the app's theme. */
    public static class Host extends android.support.v7.app.AppCompatActivity {
    }

    /** A bare settings screen. */
    public static class Settings extends PreferenceActivity {
    }

    /** Resources that can't be inflated here; none since every class compiles. */
    private static final Set<String> NOT_YET_COMPILED = new HashSet<>();

    @Test
    public void everyLayoutAndTheSettingsScreenInflate() throws Exception {
        // an activity: the editor's own views take theirs from the context
        LayoutInflater inflater = LayoutInflater.from(
                Robolectric.buildActivity(Host.class).setup().get());
        // Counted so that finding no files cannot pass silently.
        int inflated = 0;
        // R also holds the support libraries' layouts; only the app's own are checked.
        for (Field f : R.layout.class.getFields()) {
            // The relative path is resolved against the test's working directory, so it only
            // matches when tests run from the module folder.
            if (new File("src/main/res/layout", f.getName() + ".xml").exists()
                    && !NOT_YET_COMPILED.contains(f.getName())) {
                // Inflated with a null parent; the layout's name is the failure message.
                assertNotNull(f.getName(), inflater.inflate(f.getInt(null), null));
                inflated++;
            }
        }
        // A lower bound on the number of the app's layouts: a smaller count means files weren't
        // found, not that everything passed.
        assertTrue("layouts found: " + inflated, inflated >= 28);
        if (!NOT_YET_COMPILED.contains("preferences")) {
            PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
            // Loading the XML instantiates each preference class it names, so a missing or renamed
            // class fails here.
            settings.addPreferencesFromResource(R.xml.preferences);
            // The keys and types SettingsActivity looks up; a missing one fails there on start.
            for (String key : new String[]{"input", "units", "imageSize", "fontsize", "labelfontsize",
                    "exportRoomTransparency", "gridType", "pdfPageOrientation", "pdfPageSize", "pageScaling"}) {
                assertTrue(key, settings.findPreference(key) instanceof ListPreference);
            }
            for (String key : new String[]{"snapSpacing", "pageMargins", "gridSize", "scale"}) {
                // the project's own preference classes, by name
                assertEquals(key, "com.ml.planik.android.LengthPreference", settings.findPreference(key).getClass().getName());
            }
            // The fully qualified name tells the app's class apart from the platform's
            // android.preference.MultiSelectListPreference.
            assertEquals("com.ml.planik.android.MultiSelectListPreference", settings.findPreference("scales").getClass().getName());
            // The sync credentials must be text entries, the two flags checkboxes and the
            // notification sound a ringtone picker.
            assertTrue(settings.findPreference("syncEmail") instanceof EditTextPreference);
            assertTrue(settings.findPreference("syncPass") instanceof EditTextPreference);
            assertTrue(settings.findPreference("doorDimAll") instanceof CheckBoxPreference);
            assertTrue(settings.findPreference("gridExport") instanceof CheckBoxPreference);
            assertTrue(settings.findPreference("bluetoothNotificationRingtone") instanceof RingtonePreference);
        }
    }
}
