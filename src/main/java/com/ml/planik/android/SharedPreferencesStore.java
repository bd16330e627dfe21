package com.ml.planik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ml.planik.FeatureManager;

/**
 * Keeps the licence state of {@link FeatureManager} in shared preferences, under keys that start
 * with "features.".
 */
public class SharedPreferencesStore implements FeatureManager.Store {
	private final SharedPreferences preferences;

	private SharedPreferencesStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static SharedPreferencesStore getInstance(Context context) {
		return fromPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static SharedPreferencesStore fromPreferences(SharedPreferences preferences) {
		return new SharedPreferencesStore(preferences);
	}

	@Override
	public String get(String key) {
		return preferences.getString("features." + key, null);
	}

	@Override
	public void put(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove("features." + key);
		} else {
			editor.putString("features." + key, value);
		}
		editor.apply();
	}
}
