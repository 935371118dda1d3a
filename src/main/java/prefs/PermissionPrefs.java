/*
 * Writes one boolean to shared preferences under KEY_LOCATION_PERMISSION_ASKED; the class has a
 * setter and no getter.
 */
package prefs;

import android.content.Context;

import com.utility.SharedPreference;

/**
 * Remembers permission requests made on the main screen.
 */
public class PermissionPrefs {

    private static final String KEY_LOCATION_PERMISSION_ASKED = "KEY_LOCATION_PERMISSION_ASKED";

    public static void setLocationPermissionAsked(Context context, boolean asked) {
        SharedPreference.setBoolean(context, KEY_LOCATION_PERMISSION_ASKED, asked);
    }
}
