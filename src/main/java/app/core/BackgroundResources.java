/*
 * Maps a weather icon code to a drawable resource id, either for a full-screen background or,
 * through a parallel table, for a widget background. Both lookups share one fallback: a null or
 * unknown code yields the default background held in WeatherUtils, which is set up the first time
 * it is needed.
 */
package app.core;

import com.weather.forecast.weatherchannel.R;

public class BackgroundResources {

    /**
     * Returns the screen background for the icon code. Matching is exact and case-sensitive, so
     * "Rain" falls through to the default.
     */
    public static int getBackgroundDrawable(String icon) {
        // A switch on a null String would throw, so null goes to the default before the switch.
        if (icon == null) return getDefaultBackground();

        switch (icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            case "cloudy":
                return R.drawable.bg_cloudy_day;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "wind":
                return R.drawable.bg_wind_day;
            case "fog":
                return R.drawable.bg_fog;
            case "sleet":
                return R.drawable.bg_sleet;
            case "night":
                return R.drawable.bg_night;
            default:
                return getDefaultBackground();
        }
    }

    /**
     * Uses the same codes as getBackgroundDrawable but returns widget variants; the fallback is
     * the same default background, not a widget-specific one.
     */
    public static int getWidgetBackgroundDrawable(String icon) {
        if (icon == null) {

            return getDefaultBackground();
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_clear_day_widget;
            case "clear-night":
                return R.drawable.bg_clear_night_widget;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day_widget;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night_widget;
            case "cloudy":
                return R.drawable.bg_cloudy_day_widget;
            case "rain":
                return R.drawable.bg_rain_widget;
            case "snow":
                return R.drawable.bg_snow_widget;
            case "wind":
                return R.drawable.bg_wind_widget;
            case "fog":
                return R.drawable.bg_fog_widget;
            case "sleet":
                return R.drawable.bg_sleet_widget;
            case "night":
                return R.drawable.bg_night_widget;
            default:
                return getDefaultBackground();
        }
    }

    /**
     * Initialises the shared default lazily: zero means not yet set, so initDefaultBackground runs
     * only while the field still holds zero.
     */
    private static int getDefaultBackground() {
        if (WeatherUtils.defaultBackground == 0)
            WeatherUtils.initDefaultBackground();

        return WeatherUtils.defaultBackground;
    }
}
