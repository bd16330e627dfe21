/*
 * Typed key-value settings: float, int, string and boolean values are set by key and read back by
 * key with a caller-supplied default.
 */
package com.ml.planik.command;

public interface Preferences {
    public void setFloat(String string, float value);

    public void setInt(String string, int value);

    public void setString(String string, String value);

    public void setBoolean(String string, boolean value);

    public float getFloat(String string, float defaultValue);

    public int getInt(String string, int defaultValue);

    public String getString(String string, String defaultValue);

    public boolean getBoolean(String string, boolean defaultValue);
}
