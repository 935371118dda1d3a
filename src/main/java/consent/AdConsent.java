package consent;

import android.content.Context;

import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.service.WidgetService;

/**
 * The switch and state of the "today's weather news" overlay that GetDataNewsService shows with
 * WeatherNewsDialog. Despite the name it is no ad consent: it holds the user's yes to the overlay
 * feature and when the news was last shown, in the SharedPreference utility.
 */
public class AdConsent {

    private static final String KEY_INITIALIZED = "WEATHER_NEWS_INITIALIZED";
    private static final String KEY_ENABLED = "WEATHER_NEWS_ENABLED";
    private static final String KEY_LAST_SHOWN = "WEATHER_NEWS_LAST_SHOWN";
    private static final String KEY_SHOWN_COUNT = "WEATHER_NEWS_SHOWN_COUNT";

    private AdConsent() {
    }

    /**
     * Stores the first state once: the feature switched on and no news shown yet. Later calls keep
     * what is stored, so a user's choice survives restarts.
     */
    public static void init(Context context) {
        if (!SharedPreference.getBoolean(context, KEY_INITIALIZED, false)) {
            SharedPreference.setBoolean(context, KEY_ENABLED, true);
            SharedPreference.setLong(context, KEY_LAST_SHOWN, 0L);
            SharedPreference.setInt(context, KEY_SHOWN_COUNT, 0);
            SharedPreference.setBoolean(context, KEY_INITIALIZED, true);
        }
    }

    /**
     * The user's switch. Off until init has run.
     */
    public static boolean isEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_ENABLED, enabled);
        updateNewsState(context);
    }

    /**
     * True while today's news is still to come: the feature is on, the app may draw over other
     * apps, and no news has been shown today.
     */
    public static boolean isActive(Context context) {
        return isEnabled(context)
                && RuntimePermissions.checkOverlayPermission(context)
                && !UtilsLib.getDateTime(SharedPreference.getLong(context, KEY_LAST_SHOWN, 0L), "yyyyMMdd")
                .equals(UtilsLib.getDateTime(System.currentTimeMillis(), "yyyyMMdd"));
    }

    /**
     * The hint on how to turn the feature off is offered from the second news on, once the user
     * has seen it.
     */
    public static boolean canTurnOffFeature(Context context) {
        return isEnabled(context) && SharedPreference.getInt(context, KEY_SHOWN_COUNT, 0) > 0;
    }

    /**
     * Records a news shown now.
     */
    public static void markNewsShown(Context context) {
        SharedPreference.setLong(context, KEY_LAST_SHOWN, System.currentTimeMillis());
        SharedPreference.setInt(context, KEY_SHOWN_COUNT, SharedPreference.getInt(context, KEY_SHOWN_COUNT, 0) + 1);
    }

    /**
     * Brings what follows the feature up to date with isActive, which changes with the day, the
     * switch, the overlay permission and each news shown: WidgetService, which stays up while the
     * feature is active, starts or stops.
     */
    public static void updateNewsState(Context context) {
        WidgetService.start(context);
    }
}
