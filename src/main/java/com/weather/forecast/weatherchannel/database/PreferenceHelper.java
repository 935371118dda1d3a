/*
 * Wraps Android shared-preference storage behind static getters and setters for app settings:
 * location-sharing consent, never-ask-again flags for the permission and GPS prompts, a count of
 * battery-optimization prompt dismissals, date format, country code, radar layer, setup and
 * lock-screen flags, ad timing and Gson-serialized objects. A value lands in a different store
 * depending on the method: the SharedPreference utility, the default shared preferences, a file
 * named after the package, or a file named after the key. A value must therefore be read through
 * the getter paired with the setter that wrote it. Every edit made directly in this class ends
 * with apply(), which writes to disk asynchronously.
 */
package com.weather.forecast.weatherchannel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ads.config.AppConfig;

import flags.AdsFlags;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import events.AddressChangeEvent;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;

import app.core.DateFormats;

import radarconfig.RadarTypes;

public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "preference";

    private static final String SHARE_LOCATION_DATA = "SHARE_LOCATION_DATA";
    private static final String AUTO_CHANGE_SHARE_LOCATION_DATA_STATE = "AUTO_CHANGE_SHARE_LOCATION_DATA_STATE";
    private static final String OPA_SHOW_TIME = "OPA_SHOW_TIME";
    private static String TAG = PreferenceHelper.class.getSimpleName();
    private static final String FREF_LOCATION_PERMISSION_DO_NOT_ASKED_AGAIN = "pref_location_permission_do_not_asked_again";
    private static final String FREF_GPS_TURN_ON_DO_NOT_ASKED_AGAIN = "pref_gps_turn_on_do_not_asked_again";
    private static final String FREF_CANCEL_REQUEST_IGNORE_BATTERY_OPTIMIZE = "pref_cancel_request_ignore_battery_optimize";

    private static final String COUNTRY_CODE = "COUNTRY_CODE"; // Quốc gia
    private static final String RADAR_TYPE = "RADAR_TYPE";

    private static Context context;
    /**
     * Set by setInt and getInt whenever they get a non-null context, and reused when a later call
     * to them passes null.
     */
    private static SharedPreferences sharedPreferences;


    /**
     * Holds only static methods, so no instances are created.
     */
    private PreferenceHelper() {
    }


    /**
     * Raises the stored dismissal count by one each time the user cancels the battery-optimization
     * request.
     */
    public static void cancelRequestIgnoreBattery(Context context) {
        SharedPreference.setInt(context, FREF_CANCEL_REQUEST_IGNORE_BATTERY_OPTIMIZE, SharedPreference.getInt(context, FREF_CANCEL_REQUEST_IGNORE_BATTERY_OPTIMIZE, 0) + 1);
    }


    public static boolean canRequestIgnoreBatteryWhenStartup(Context context) {
        // True while fewer than three dismissals are recorded: starting from 0, the request is
        // allowed after zero, one or two cancellations and stops after the third.
        return SharedPreference.getInt(context, FREF_CANCEL_REQUEST_IGNORE_BATTERY_OPTIMIZE, 0) < 3;
    }

    public static boolean isGPSTurnOnNeverAskAgainSelected(Context context) {
        return SharedPreference.getBoolean(context, FREF_GPS_TURN_ON_DO_NOT_ASKED_AGAIN, false);
    }

    public static boolean isLocationPermissionNeverAskAgainSelected(Context context) {
        return SharedPreference.getBoolean(context, FREF_LOCATION_PERMISSION_DO_NOT_ASKED_AGAIN, false);
    }

    public static void setGPSTurnOnNeverAskAgainSelected(Context context, boolean isSelected) {
        SharedPreference.setBoolean(context, FREF_GPS_TURN_ON_DO_NOT_ASKED_AGAIN, isSelected);
    }

    public static void setLocationPermissionNeverAskAgainSelected(Context context, boolean isSelected) {
        SharedPreference.setBoolean(context, FREF_LOCATION_PERMISSION_DO_NOT_ASKED_AGAIN, isSelected);
    }

    public static void setShareLocationData(Context context, boolean value) {
        SharedPreference.setBoolean(context, SHARE_LOCATION_DATA, value);
    }

    public static boolean isShareLocationData(Context context) {
        return SharedPreference.getBoolean(context, SHARE_LOCATION_DATA, false);
    }

    public static boolean canAutoChangeShareLocationDataState(Context context) {
        // Defaults to true, so the automatic switch in autoChangeShareLocationDataState is
        // available until it has run once.
        return SharedPreference.getBoolean(context, AUTO_CHANGE_SHARE_LOCATION_DATA_STATE, true);
    }

    public static void setAutoChangeShareLocationDataState(Context context, boolean value) {
        SharedPreference.setBoolean(context, AUTO_CHANGE_SHARE_LOCATION_DATA_STATE, value);
    }

    /**
     * One-shot: the permission flag is cleared before the current state is checked, so the
     * automatic change never runs again even when sharing was already on. Only when it actually
     * turns sharing on does it post SHARE_LOCATION_DATA_STATE_CHANGED on the default EventBus, so
     * subscribers can react.
     */
    public static void autoChangeShareLocationDataState(Context context) {
        if (canAutoChangeShareLocationDataState(context)) {
            setAutoChangeShareLocationDataState(context, false);
            if (isShareLocationData(context)) {
                return;
            }
            setShareLocationData(context, true);
            EventBus.getDefault().post(AddressChangeEvent.SHARE_LOCATION_DATA_STATE_CHANGED);
        }
    }

    public static String getDefaultDateFormat(Context context) {
        final String newDefaultDateFormat = DateFormats.DEFAULT_DATE_FORMAT;
        String dateFormat = SharedPreference.getString(context, "DATE_FORMAT", newDefaultDateFormat);
        // A stored SYSTEM_DATE_FORMAT marker is overwritten in storage with the default format, so
        // later reads return the default directly.
        if (TextUtils.equals(dateFormat, "SYSTEM_DATE_FORMAT")) {
            setDefaultDateFormat(context, newDefaultDateFormat);
            dateFormat = newDefaultDateFormat;
        }
        // An empty stored string falls back to the default for this call only; unlike the marker
        // case, it is not written back.
        return !dateFormat.isEmpty() ? dateFormat : newDefaultDateFormat;
    }

    public static void setDefaultDateFormat(Context context, String format) {
        SharedPreference.setString(context, "DATE_FORMAT", format);
    }

    public static void setCountryCode(Context context, String value) {
        SharedPreference.setString(context, COUNTRY_CODE, value);
    }

    public static String getCountryCode(Context context) {
        // Returns an empty string until a code has been saved.
        return SharedPreference.getString(context, COUNTRY_CODE, "");
    }

    public static void setRadarType(Context context, String type) {
        // The radar layer lives in the default shared preferences rather than the SharedPreference
        // utility; getRadarType reads RadarTypes.DEFAULT_LAYER when nothing was saved.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(RADAR_TYPE, type);
        editor.apply();
    }

    public static String getRadarType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(RADAR_TYPE, RadarTypes.DEFAULT_LAYER);
    }


    public static void saveApiKeyFindLocation(Context context, String value) {
        // Stored in the default shared preferences under "API_KEY"; getApiKeyFindLocation returns
        // an empty string when it is absent.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("API_KEY", value);
        ed.apply();
    }

    public static String getApiKeyFindLocation(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("API_KEY", "");
    }

    public static void saveIntSPR(String key, int value, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        // Each key gets its own preferences file named after the key, so only getBooleanSPR reads
        // the value back; getBoolean and the default preferences do not see it.
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }


    /**
     * Reads the default shared preferences that saveIntSPR writes, returning 0 for an unset key.
     */
    public static int getIntSPR(String key, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(key, 0);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // A null context yields false whatever defaultValue was passed.
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static boolean isSetupDone(Context ctx) {
        // The flag is stored as text. An unset key reads as "fail", which Boolean.parseBoolean
        // turns into false, as it does any value other than a case-insensitive "true".
        return Boolean.parseBoolean(getStringKey("KEY_REMEMBER", ctx));
    }

    public static void setSetupDone(Context ctx, boolean b) {
        saveStringSPR("KEY_REMEMBER", String.valueOf(b), ctx);
    }

    public static boolean isLockScreenEnable(Context ctx) {
        // Reads the per-key file written by saveBooleanSPR, so the result is false until that key
        // has been saved.
        return getBooleanSPR("KEY_LOCK_SCREEN", ctx);
    }

    public static String getStringKey(String key, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, "fail");
    }

    public static void saveStringSPR(String key, String string, Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, string);
        editor.apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // A null context skips the write without any signal; the value goes to the package-named
        // file that getBoolean reads.
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setInt(Context context, Object key, Integer value) {
        try {
            // A non-null context refreshes the cached store. With a null context the previously
            // cached store is reused; if none exists, the resulting exception is caught and
            // logged, and the write is dropped.
            if (context != null) {
                sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // The key is stored as its String.valueOf form, so non-string keys such as enums map
            // to their string representation.
            edit.putInt(String.valueOf(key), value);
            edit.apply();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    public static Integer getInt(Context context, Object key, Integer defaultValue) {
        try {
            if (context != null) {
                sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
            // Any exception, including a missing cached store when context is null, is logged and
            // answered with defaultValue.
            return sharedPreferences.getInt(String.valueOf(key), defaultValue);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return defaultValue;
    }

    private static SharedPreferences getPreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveTimeShowAdsOPA(Context context, long value) {
        SharedPreference.setLong(context, OPA_SHOW_TIME, value);
    }

    public static boolean canShowAdsOPA(Context context) {
        // When the alwaysShowAds flag is set, the interval check is skipped entirely.
        if (AdsFlags.alwaysShowAds) return true;
        long opa = SharedPreference.getLong(context, OPA_SHOW_TIME, 0L);
        // Example: a show time saved 90,000 ms ago against an interval of 60,000 gives a deltaTime
        // of 90,000 and returns true; saved 30,000 ms ago, it returns false. With nothing saved,
        // opa is 0, so deltaTime equals the whole current epoch time.
        long deltaTime = System.currentTimeMillis() - opa;
        long intervalTime = AppConfig.getInstance().getOpaShowInterval();
        if (deltaTime > intervalTime) return true;
        else return false;
    }


    public static void saveObjectSPR(Object obj, String key, Context context) {
        // Any null argument makes the call do nothing, without reporting it.
        if (obj == null || key == null || context == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Gson gson = new Gson();
            // The object is stored as Gson JSON text in the default shared preferences, so
            // getObjectSPR can rebuild it from the same key.
            String json = gson.toJson(obj);
            if (json == null) {
                return;
            }
            editor.putString(key, json);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        Object obj;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as an empty string, which Gson turns into null. Malformed JSON
            // is caught and also yields null, so callers must handle null before casting to the
            // requested type.
            String json = sharedPreferences.getString(key, "");
            Gson gson = new Gson();
            obj = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;

    }
}
