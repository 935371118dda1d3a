/*
 * Static helpers behind the weather widgets. Per-widget address choices persist as one JSON object
 * in shared preferences, keyed by widget id and holding address_id and address_position. Each read
 * reparses that whole string, and each write rewrites it. In memory it also keeps a
 * widget-to-address cache, per-key request times for a two-minute cooldown, and the registered
 * power-save receiver. scheduleUpdate sets or cancels a half-hourly update alarm for each provider
 * class.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.receiver.PowerSaveModeReceiver;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_4x1;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_4x2;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_4x3;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_4x4;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_5x1;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_5x2;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_5x3;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_5x4;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_4x3;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_5x2;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_5x3;
import com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_5x4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.core.WeatherUtils;

public class WidgetHelper {
    /**
     * Preference key for the JSON map from widget id to its config, shaped like
     * {"12":{"address_id":<id>,"address_position":1}}.
     */
    private static final String WIDGET_PREFS_KEY = "com.weather.forecast.weatherchannel.WIDGET_APP_IDS";
    private static final String PREF_LARGE_RESOLUTION_DEVICE = "com.weather.forecast.weatherchannelLARGE_RESOLUTION";
    private static Map<Integer, String> addressCache = new HashMap<>();  // Map from widget id to its address id
    /**
     * Last request time per key, in epoch milliseconds. markRequested writes it, isRequestAllowed
     * reads it and clearRequest removes it. It lives only in memory, so every cooldown ends with
     * the process.
     */
    private static Map<String, Long> requestTimestamps = new HashMap<>();
    public static List<String> hourlyPageTaps = new ArrayList<>();
    public static List<String> dailyPageTaps = new ArrayList<>();
    // Receiver registered by registerPowerSaveReceiver, kept so it can be unregistered
    private static PowerSaveModeReceiver powerSaveReceiver;
    /**
     * Every widget provider of the app; scheduleUpdate keeps one alarm per class that has widgets.
     * Public so the code that checks or redraws all widgets can use the same list.
     */
    public static final Class[] WIDGET_CLASSES = {
            WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x3.class, WidgetProvider_4x4.class,
            WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class, WidgetProvider_5x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class
    };
    /**
     * Base request code. Each provider class uses 1200 plus its index in WIDGET_CLASSES, so its
     * PendingIntent stays distinct; the fifth class gets 1204. Reordering the array changes which
     * class a code refers to.
     */
    private static final int UPDATE_REQUEST_CODE = 1200;

    /**
     * Called once at app start: the power-save receiver lives as long as the process, so the
     * widgets' warning icon follows power-save mode.
     */
    public static void init(Context context) {
        // The application context is used because the receiver is meant to outlive whatever
        // component passed context in.
        registerPowerSaveReceiver(context.getApplicationContext());
    }

    /**
     * Schedules the periodic widget update: every half hour (inexact, not waking the device) each
     * provider class that has widgets gets ACTION_APPWIDGET_UPDATE with its current ids, so the
     * widgets are redrawn and stale weather is queued for refresh even when WidgetService is not
     * running. Called at each app start, which keeps the ids current; a class without widgets has
     * its alarm cancelled.
     */
    public static void scheduleUpdate(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (int i = 0; i < WIDGET_CLASSES.length; i++) {
                Intent intent = new Intent(context, WIDGET_CLASSES[i]);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WIDGET_CLASSES[i]));
                if (ids != null && ids.length > 0) {
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    // The same request code and intent resolve to the same PendingIntent, so a
                    // later call replaces this class's alarm rather than adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UPDATE_REQUEST_CODE + i, intent,
                            WeatherUtils.getPendingIntentFlags());
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                            AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                } else {
                    // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so nothing
                    // is created just to be cancelled.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UPDATE_REQUEST_CODE + i, intent,
                            WeatherUtils.getPendingIntentFlags() | PendingIntent.FLAG_NO_CREATE);
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent);
                        pendingIntent.cancel();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Refuses a key marked within the last two minutes. If marked at t, a call at t+90000 ms is
     * refused and one at t+120000 ms is allowed. Math.abs also refuses when the stored time lies
     * up to two minutes ahead of the clock. Checking does not record anything; markRequested does
     * that.
     */
    public static boolean isRequestAllowed(String requestKey) {
        long currentTime = System.currentTimeMillis();
        if (requestTimestamps.containsKey(requestKey)) {
            long lastRequestTime = requestTimestamps.get(requestKey);
            if (Math.abs(currentTime - lastRequestTime) < 2 * 60 * 1000) {  // 2 minutes in milliseconds
                return false;  // Request cooldown active
            }
        }
        return true;
    }

    /**
     * Returns an empty string when nothing is saved, the widget has no entry or the JSON cannot be
     * parsed. Each of these cases throws inside the try and is logged.
     */
    public static String getAddressId(Context context, int widgetId) {
        String addressId = "";
        try {
            String prefs = SharedPreference.getString(context, WIDGET_PREFS_KEY, "");
            String value = (prefs.isEmpty())? "{}" : prefs;
            JSONObject config = new JSONObject(value).getJSONObject(String.valueOf(widgetId));
            addressId = config.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressId;
    }

    /**
     * Returns -1 when there is no entry for the widget, and failures here are not logged.
     * WidgetController's stepping turns -1 into the first address going forward and the last going
     * back.
     */
    public static int getAddressPosition(Context context, int widgetId) {
        int addressPosition = -1;
        try {
            String prefs = SharedPreference.getString(context, WIDGET_PREFS_KEY, "");
            String value = (prefs.isEmpty())? "{}" : prefs;
            JSONObject config = new JSONObject(value).getJSONObject(String.valueOf(widgetId));
            addressPosition = config.getInt("address_position");
        } catch (Exception e) {
        }
        return addressPosition;
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, PREF_LARGE_RESOLUTION_DEVICE, false);
    }


    /**
     * Reads only the in-memory cache filled by putAddress, not the saved preferences. A widget
     * mapped to an empty id counts as having no address.
     */
    public static boolean hasAddress(int widgetId) {
        return addressCache.containsKey(widgetId) && !addressCache.get(widgetId).isEmpty();
    }

    public static void markRequested(String requestKey) {
        requestTimestamps.put(requestKey, System.currentTimeMillis());
    }

    public static void clearRequest(String requestKey) {
        if (requestTimestamps.containsKey(requestKey)) {
            requestTimestamps.remove(requestKey);
        }
    }

    /**
     * Each call registers another receiver and replaces the stored reference.
     * unregisterPowerSaveReceiver removes only the latest one, so this is meant to run once per
     * process.
     */
    public static void registerPowerSaveReceiver(Context context) {
        try {
            // Create an IntentFilter with the power save mode action
            IntentFilter powerSaveFilter = new IntentFilter();
            // This is the value of PowerManager.ACTION_POWER_SAVE_MODE_CHANGED, a broadcast
            // delivered only to receivers registered at runtime.
            powerSaveFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            // Register the PowerSaveModeReceiver
            PowerSaveModeReceiver receiver = new PowerSaveModeReceiver();
            context.registerReceiver(receiver, powerSaveFilter);
            powerSaveReceiver = receiver;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole map, replaces this widget's entry with a fresh id and position object, and
     * writes the map back, keeping other widgets' entries. Any exception is swallowed and leaves
     * the stored map as it was.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String prefs = SharedPreference.getString(context, WIDGET_PREFS_KEY, "");
            String value = (prefs.isEmpty())? "{}" : prefs;
            JSONObject json = new JSONObject(value);
            JSONObject config = new JSONObject();
            config.put("address_id", addressId);
            config.put("address_position", addressPosition);
            json.put(String.valueOf(appWidgetId), config);
            SharedPreference.setString(context, WIDGET_PREFS_KEY, json.toString());
        } catch (Exception e) {
        }
    }

    public static void setLargeResolution(Context context, boolean value) {
        SharedPreference.setBoolean(context, PREF_LARGE_RESOLUTION_DEVICE, value);
    }

    /**
     * The reference is cleared only after unregisterReceiver returns, so if that call throws the
     * reference is kept.
     */
    public static void unregisterPowerSaveReceiver(Context context) {
        try {
            // Unregister the receiver stored on registration
            if (powerSaveReceiver != null) {
                context.unregisterReceiver(powerSaveReceiver);
                powerSaveReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes only the first widget found mapped to addressId. Breaking right after the removal
     * means the key-set iterator is never advanced once the map has changed, and other widgets
     * with the same id stay cached.
     */
    public static void removeAddress(String addressId) {
        for (int id : addressCache.keySet()) {  // Iterate through all widgetIds
            String uuid = addressCache.get(id);
            if (uuid.equals(addressId)) {  // Match by address id
                addressCache.remove(id);
                break;
            }
        }
    }

    /**
     * Replaces any previous mapping for the widget, in memory only; nothing is persisted.
     */
    public static void putAddress(int widgetId, String addressId) {
        addressCache.put(widgetId, addressId);
    }
}
