package app.widget;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.receiver.PowerSaveModeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static widget helpers. Each widget's config lives in one JSON preference keyed by widget id as
 * text, holding "address_id" and "address_position". The caches below are in memory only.
 */
public class WidgetHelper {
    private static final String WIDGET_PREFS_KEY = "com.weather.forecast.weatherchannel.WIDGET_APP_IDS";
    private static final String PREF_LARGE_RESOLUTION_DEVICE = "com.weather.forecast.weatherchannelLARGE_RESOLUTION";
    private static Map<Integer, String> addressCache = new HashMap<>();  // Map from widget id to its address id
    private static Map<String, Long> requestTimestamps = new HashMap<>();
    public static List<String> pendingRequests = new ArrayList<>();
    public static List<String> completedRequests = new ArrayList<>();
    // Receiver registered by registerPowerSaveReceiver, kept so it can be unregistered
    private static PowerSaveModeReceiver powerSaveReceiver;

    /**
     * Allows a key with no recorded time. Otherwise blocks it for 2 minutes (120000 ms) after
     * markRequested. Math.abs keeps a clock set backwards inside the window. This only checks; the
     * caller must call markRequested.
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
     * Returns "" when the widget has no stored config or no "address_id". The error is logged.
     */
    public static String getAddressId(Context context, int widgetId) {
        String addressId = "";
        try {
            String prefs = SharedPreference.getString(context, WIDGET_PREFS_KEY, "");
            // An empty preference becomes "{}" so it parses. A widget with no entry then throws,
            // and the catch handles it.
            String value = (prefs.isEmpty())? "{}" : prefs;
            JSONObject config = new JSONObject(value).getJSONObject(String.valueOf(widgetId));
            addressId = config.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressId;
    }

    /**
     * Returns -1 when there is no config or no "address_position". Callers treat -1 as "before the
     * first address". Errors are dropped without logging.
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
     * True only for a cached, non-empty address id.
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

    public static void registerPowerSaveReceiver(Context context) {
        try {
            // Create an IntentFilter with the power save mode action
            android.content.IntentFilter PowerSaveFilter = new android.content.IntentFilter();
            PowerSaveFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            // Register the PowerSaveModeReceiver
            PowerSaveModeReceiver receiver = new PowerSaveModeReceiver();
            context.registerReceiver(receiver, PowerSaveFilter);
            powerSaveReceiver = receiver;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads, changes and writes back the whole JSON, so other widgets' entries are kept and this
     * widget's entry is replaced. On any failure nothing is written.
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

    public static void unregisterPowerSaveReceiver(Context context) {
        try {
            // Unregister the receiver stored on registration
            if (powerSaveReceiver != null) {
                context.unregisterReceiver(powerSaveReceiver);
                // Cleared so a second unregister call does nothing.
                powerSaveReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes only the first widget mapped to addressId. The break also ends iteration right after
     * remove, since going on over keySet would throw ConcurrentModificationException.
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

    public static void putAddress(int widgetId, String addressId) {
        addressCache.put(widgetId, addressId);
    }
}
