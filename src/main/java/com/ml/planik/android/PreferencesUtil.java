/*
 * Reads a float preference that may have been stored either as a float or as a string.
 */
package com.ml.planik.android;

import android.content.SharedPreferences;

public class PreferencesUtil {

    static public float getFloatPreference(SharedPreferences prefs, String key, float defValue) {
        try {
            return prefs.getFloat(key, defValue);
        }
        catch (final ClassCastException ee){
            try { // fallback compability with Preference storing floats as string
                return Float.valueOf(prefs.getString(key, String.valueOf(defValue)));
            }
            catch (final NumberFormatException e) {
                // A stored string that does not parse returns 0, not defValue.
                return 0;
            }
        }
    }
}
