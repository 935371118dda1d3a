/*
 * Stand-in for the in-house com.utility library, which no registry serves: logging to Logcat.
 */
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "WeatherApp";
    public static boolean DEBUG = false;

    public static void loge(Object message) {
        if (message instanceof Throwable) {
            Log.e(TAG, "", (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void logd(String message) {
        if (DEBUG) Log.d(TAG, String.valueOf(message));
    }

    public static void logi(String message) {
        if (DEBUG) Log.i(TAG, String.valueOf(message));
    }
}
