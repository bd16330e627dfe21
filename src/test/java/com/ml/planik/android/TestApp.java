package com.ml.planik.android;

import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** What the Robolectric tests of the app's screens reset or set before they start it. */
public final class TestApp {
    private TestApp() {
    }

    /** The database keeps the first context it is given; each test has a new application. */
    public static void forgetDatabase() {
        ReflectionHelpers.setStaticField(PlanDatabase.class, "instance", null);
    }

    /** FileProvider keeps the files folder of the first test that shared a file. */
    public static void forgetSharedFiles() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The EULA was accepted at an earlier start, so the plan list opens at once. */
    public static void acceptEula() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("eulaAccepted", true).commit();
    }
}
