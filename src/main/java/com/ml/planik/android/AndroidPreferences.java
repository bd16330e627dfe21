/*
 * Reads and writes the editor's settings in the app's default SharedPreferences. Each setter
 * commits its one change with apply(), which updates memory at once and writes to disk in the
 * background. Floats are read through PreferencesUtil, the other types straight from the
 * preferences.
 */
package com.ml.planik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ml.planik.command.Preferences;

/**
 * The editor's settings over the app's default shared preferences. Floats may have been stored as
 * strings by a text preference; see {@link PreferencesUtil#getFloatPreference}.
 */
public class AndroidPreferences implements Preferences {
	private final SharedPreferences prefs;

	public AndroidPreferences(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void setFloat(String key, float value) {
		// apply() returns without waiting for the disk write, so a get right after sees the new
		// value.
		prefs.edit().putFloat(key, value).apply();
	}

	@Override
	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	@Override
	public void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	@Override
	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		// Goes through the helper so a float stored as a string still reads.
		return PreferencesUtil.getFloatPreference(prefs, key, defaultValue);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
}
