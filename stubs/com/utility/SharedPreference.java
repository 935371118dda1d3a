/*
 * Stand-in for the in-house com.utility library, which no registry serves: typed reads and writes
 * over one Android SharedPreferences file of its own.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
    private static final String FILE_NAME = "com.utility.SharedPreference";
    private static PreferenceMode mode = PreferenceMode.MODE_DEFAULT;

    public enum PreferenceMode {
        MODE_DEFAULT(Context.MODE_PRIVATE);

        final int fileMode;

        PreferenceMode(int fileMode) {
            this.fileMode = fileMode;
        }
    }

    public static void setPreferenceMode(Context context, PreferenceMode preferenceMode) {
        mode = preferenceMode;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, mode.fileMode);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static Boolean getBoolean(Context context, String key, Boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, Boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static Integer getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static Long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static Float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void setFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}
