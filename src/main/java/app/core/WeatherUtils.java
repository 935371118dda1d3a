package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.WindSpeed;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.widget.WidgetHelper;

/**
 * The app's shared helpers. Forecasts arrive in Dark Sky's "us" units (°F, mph, inches, mbar) and
 * are converted for display here; texts are looked up in the string resources.
 */
public class WeatherUtils {

    // ------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------

    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
    }

    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isDailyNotificationEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    public static boolean isOngoingNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_ONGOING_NOTIFICATION", context);
    }

    /**
     * The current location is the first address, so the ongoing notification follows it too.
     */
    public static boolean isCurrentLocationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }

    public static boolean isWeatherAlertEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_WEATHER_ALERT", context);
    }

    /**
     * Full geocoded address ("Austin, Texas, United States") or the short one ("Texas, United
     * States"). Nothing turns it off yet, so it defaults to the full address.
     */
    public static boolean isShowFullAddress(Context context) {
        return SharedPreference.getBoolean(context, "KEY_SHOW_FULL_ADDRESS", true);
    }

    /**
     * WidgetService stays up for the ongoing notification and the lock screen as well.
     */
    public static boolean isServiceRequired(Context context) {
        return isOngoingNotificationEnabled(context) || PreferenceHelper.isLockScreenEnable(context);
    }

    /**
     * Background location exists from Android 10; it is only asked for while the current location
     * is one of the places shown.
     */
    public static boolean shouldRequestBackgroundLocation(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isCurrentLocationEnabled(context);
    }

    /**
     * Stores the unit defaults every reader falls back to, so settings screens and services agree
     * from the first start.
     */
    public static void initSettings(Context context) {
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", "").isEmpty()) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        }
        if (SharedPreference.getString(context, "PRESSURE_UNIT", "").isEmpty()) {
            SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        }
        if (SharedPreference.getString(context, "PRECIPITATION_UNIT", "").isEmpty()) {
            SharedPreference.setString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        }
    }

    // ------------------------------------------------------------
    // Device state
    // ------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * GPS or network location is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * Power-save mode delays background refreshes, so widgets show a warning while it is on.
     */
    public static boolean shouldShowWarning(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    public static boolean isContextValid(Context context) {
        if (context == null) return false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    // ------------------------------------------------------------
    // Overlay permission (lock screen, weather news)
    // ------------------------------------------------------------

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The result comes back to the activity with request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1102);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    // ------------------------------------------------------------
    // Services, intents and pending intents
    // ------------------------------------------------------------

    /**
     * From Android 12 a PendingIntent must state its mutability; widget list templates need a
     * mutable one so each row can fill in its own extras.
     */
    public static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    /**
     * From Android 8 a service started from the background must be a foreground service.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void openUrl(Context context, String url) {
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's store page, in the Play Store app when there is one, else in the browser.
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        if (!startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openCalendar(Context context) {
        Uri uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                .appendPath(String.valueOf(System.currentTimeMillis())).build();
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void openAlarm(Context context) {
        startActivitySafely(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    /**
     * False when no app can handle the intent.
     */
    private static boolean startActivitySafely(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    // ------------------------------------------------------------
    // Widgets
    // ------------------------------------------------------------

    private static final Class<?>[] WIDGET_PROVIDERS = WidgetHelper.WIDGET_CLASSES;

    /**
     * Redraws every placed widget: each provider gets APPWIDGET_UPDATE for its own ids.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        for (Class<?> provider : WIDGET_PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids == null || ids.length == 0) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setClass(context, provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reloads the hourly and daily lists of one widget. It sends no APPWIDGET_UPDATE, because
     * onUpdate calls it for every id.
     */
    public static void refreshWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /**
     * Answers on the main thread whether any widget of the app is placed.
     */
    @SuppressLint("CheckResult")
    public static void checkWidgetsAdded(Context context, Consumer<Boolean> callback) {
        final Context appContext = context.getApplicationContext();
        Single.fromCallable(() -> hasWidgets(appContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback, DebugLog::loge);
    }

    private static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return false;
        for (Class<?> provider : WIDGET_PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) return true;
        }
        return false;
    }

    /**
     * Widgets show the saved places, so they are redrawn when the places or the current location
     * change.
     */
    public static void notifyLocationChanged(Context context) {
        updateAllWidgets(context);
    }

    /**
     * The first forecast of a place has just been cached: widgets and the ongoing notification
     * were waiting for it.
     */
    public static void notifyFirstWeatherSaved(Context context) {
        updateAllWidgets(context);
        NotificationScheduler.startOngoingNotificationIfEnabled(context);
    }

    // ------------------------------------------------------------
    // Unit conversions (from Dark Sky's °F, mph, inches, mbar)
    // ------------------------------------------------------------

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32d) * 5d / 9d;
    }

    public static double convertPrecipitationToMm(double inches) {
        return inches * 25.4d;
    }

    public static double convertPressureToMmHg(double mbar) {
        return mbar * 0.750062d;
    }

    public static double convertPressureToInHg(double mbar) {
        return mbar * 0.0295300d;
    }

    public static double convertWindSpeedToKmh(double mph) {
        return mph * 1.609344d;
    }

    public static double convertWindSpeedToMs(double mph) {
        return mph * 0.44704d;
    }

    public static double convertWindSpeedToKnot(double mph) {
        return mph * 0.868976d;
    }

    public static double convertWindSpeedToFts(double mph) {
        return mph * 5280d / 3600d;
    }

    // ------------------------------------------------------------
    // Formatted values in the chosen units
    // ------------------------------------------------------------

    public static String formatTemperature(long temperature) {
        return String.format(Locale.getDefault(), "%d", temperature);
    }

    /**
     * Rounded speed and unit per WIND_SPEED_UNIT (default km/h), e.g. "13 km/h".
     */
    public static String formatWindSpeed(Context context, double mph) {
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        WindSpeed windSpeed;
        try {
            windSpeed = WindSpeed.valueOf(unit);
        } catch (Exception e) {
            windSpeed = WindSpeed.Kmh;
        }
        double value;
        switch (windSpeed) {
            case Kmh:
                value = convertWindSpeedToKmh(mph);
                break;
            case Ms:
                value = convertWindSpeedToMs(mph);
                break;
            case Knot:
                value = convertWindSpeedToKnot(mph);
                break;
            case Fts:
                value = convertWindSpeedToFts(mph);
                break;
            default:
                value = mph;
                break;
        }
        return Math.round(value) + " " + getWindSpeedUnitName(context, windSpeed);
    }

    /**
     * Rounded pressure and unit per PRESSURE_UNIT (default mbar); hPa and mbar equal each other.
     */
    public static String formatPressure(Context context, double mbar) {
        String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        if (unit.equals(Pressure.mmHg.toString())) {
            return Math.round(convertPressureToMmHg(mbar)) + " " + context.getString(R.string.unit_mmHg);
        } else if (unit.equals(Pressure.inHg.toString())) {
            return Math.round(convertPressureToInHg(mbar)) + " " + context.getString(R.string.unit_inHg);
        } else if (unit.equals(Pressure.hPa.toString())) {
            return Math.round(mbar) + " " + context.getString(R.string.unit_hPa);
        }
        return Math.round(mbar) + " " + context.getString(R.string.unit_mbar);
    }

    // ------------------------------------------------------------
    // Unit names
    // ------------------------------------------------------------

    public static String getWindSpeedUnitName(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getPressureUnitName(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationUnitName(Context context, Precipitation precipitation) {
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    // ------------------------------------------------------------
    // Localized weather texts
    // ------------------------------------------------------------

    private static final Map<String, Integer> SUMMARIES = new HashMap<>();

    static {
        SUMMARIES.put("clear", R.string.summary_clear);
        SUMMARIES.put("partly cloudy", R.string.summary_partly_cloudy);
        SUMMARIES.put("mostly cloudy", R.string.summary_mostly_cloudy);
        SUMMARIES.put("cloudy", R.string.summary_cloudy);
        SUMMARIES.put("overcast", R.string.summary_overcast);
        SUMMARIES.put("foggy", R.string.summary_foggy);
        SUMMARIES.put("windy", R.string.summary_windy);
        SUMMARIES.put("breezy", R.string.summary_breezy);
        SUMMARIES.put("humid", R.string.summary_humid);
        SUMMARIES.put("dry", R.string.summary_dry);
        SUMMARIES.put("drizzle", R.string.summary_drizzle);
        SUMMARIES.put("light rain", R.string.summary_light_rain);
        SUMMARIES.put("rain", R.string.summary_rain);
        SUMMARIES.put("heavy rain", R.string.summary_heavy_rain);
        SUMMARIES.put("light snow", R.string.summary_light_snow);
        SUMMARIES.put("snow", R.string.summary_snow);
        SUMMARIES.put("heavy snow", R.string.summary_heavy_snow);
        SUMMARIES.put("flurries", R.string.summary_flurries);
        SUMMARIES.put("sleet", R.string.summary_sleet);
        SUMMARIES.put("light sleet", R.string.summary_light_sleet);
        SUMMARIES.put("thunderstorm", R.string.summary_thunderstorm);
        SUMMARIES.put("thunderstorms", R.string.summary_thunderstorm);
    }

    /**
     * Known Dark Sky summaries come from the string resources; daily ones ("Light Rain throughout
     * the day.") are built from their first part. Any other text is shown as it came.
     */
    public static String getSummaryText(String summary, Context context) {
        if (summary == null) return "";
        String text = summary.trim();
        String suffix = " throughout the day.";
        if (text.toLowerCase(Locale.US).endsWith(suffix)) {
            String head = text.substring(0, text.length() - suffix.length());
            return context.getString(R.string.summary_throughout_the_day, getSummaryText(head, context));
        }
        Integer res = SUMMARIES.get(text.toLowerCase(Locale.US));
        return res != null ? context.getString(res) : summary;
    }

    /**
     * Without a type (no precipitation expected) the chance is shown as rain.
     */
    public static String getPrecipTypeText(Context context, String precipType) {
        if ("snow".equals(precipType)) return context.getString(R.string.precip_snow);
        if ("sleet".equals(precipType)) return context.getString(R.string.precip_sleet);
        if ("hail".equals(precipType)) return context.getString(R.string.precip_hail);
        return context.getString(R.string.precip_rain);
    }

    /**
     * WHO scale: 0-2 low, 3-5 moderate, 6-7 high, 8-10 very high, 11+ extreme.
     */
    public static String getUvIndexLevel(Context context, double uvIndex) {
        int res;
        if (uvIndex < 3) res = R.string.uv_low;
        else if (uvIndex < 6) res = R.string.uv_moderate;
        else if (uvIndex < 8) res = R.string.uv_high;
        else if (uvIndex < 11) res = R.string.uv_very_high;
        else res = R.string.uv_extreme;
        return context.getString(res);
    }

    /**
     * The index and its level, e.g. "6 (High)".
     */
    public static String getUvIndexText(Context context, double uvIndex) {
        return (int) uvIndex + " (" + getUvIndexLevel(context, uvIndex) + ")";
    }

    /**
     * Dark Sky's moonPhase runs from 0 (new) over 0.25 (first quarter), 0.5 (full) and 0.75 (last
     * quarter) back to 1.
     */
    public static String getMoonPhaseName(double moonPhase, Context context) {
        return context.getString(MOON_NAMES[moonPhaseIndex(moonPhase)]);
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        return MOON_ICONS[moonPhaseIndex(moonPhase)];
    }

    private static final int[] MOON_NAMES = {
            R.string.moon_new, R.string.moon_waxing_crescent, R.string.moon_first_quarter,
            R.string.moon_waxing_gibbous, R.string.moon_full, R.string.moon_waning_gibbous,
            R.string.moon_last_quarter, R.string.moon_waning_crescent
    };

    private static final int[] MOON_ICONS = {
            R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent, R.drawable.ic_moon_first_quarter,
            R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full, R.drawable.ic_moon_waning_gibbous,
            R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent
    };

    /**
     * The four main phases get a narrow window (±0.03) around their point, the four in-between
     * phases the rest.
     */
    private static int moonPhaseIndex(double moonPhase) {
        double p = moonPhase - Math.floor(moonPhase);
        if (p < 0.03 || p >= 0.97) return 0;
        if (p < 0.22) return 1;
        if (p < 0.28) return 2;
        if (p < 0.47) return 3;
        if (p < 0.53) return 4;
        if (p < 0.72) return 5;
        if (p < 0.78) return 6;
        return 7;
    }

    private static final int[] DIRECTIONS = {
            R.string.direction_n, R.string.direction_ne, R.string.direction_e, R.string.direction_se,
            R.string.direction_s, R.string.direction_sw, R.string.direction_w, R.string.direction_nw
    };

    /**
     * Eight compass points; bearing is in degrees clockwise from north.
     */
    public static String getWindDirection(double bearing, Context context) {
        double degrees = ((bearing % 360) + 360) % 360;
        return context.getString(DIRECTIONS[(int) Math.round(degrees / 45d) % 8]);
    }

    // ------------------------------------------------------------
    // Icons and backgrounds
    // ------------------------------------------------------------

    /**
     * Drawable for a Dark Sky icon key; unknown keys show clouds.
     */
    public static int getWeatherIcon(String icon) {
        if (icon == null) return R.drawable.ic_weather_cloudy;
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
            case "hail":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "thunderstorm":
                return R.drawable.ic_weather_thunderstorm;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    /**
     * With detailed set, the summary refines the icon key: thunderstorms and light rain or drizzle
     * get their own icons.
     */
    public static int getWeatherIcon(String summary, String icon, boolean detailed) {
        if (detailed && summary != null) {
            String text = summary.toLowerCase(Locale.US);
            if (text.contains("thunder")) return R.drawable.ic_weather_thunderstorm;
            if (text.contains("drizzle") || text.contains("light rain")) return R.drawable.ic_weather_light_rain;
        }
        return getWeatherIcon(icon);
    }

    public static int getPrecipIcon(String precipType) {
        if ("snow".equals(precipType)) return R.drawable.ic_precip_snow;
        if ("sleet".equals(precipType) || "hail".equals(precipType)) return R.drawable.ic_precip_sleet;
        return R.drawable.ic_precip_rain;
    }

    /**
     * Background for pages without weather (ad pages, missing icon keys); 0 until
     * initDefaultBackground runs.
     */
    public static int defaultBackground;

    public static void initDefaultBackground() {
        defaultBackground = R.drawable.bg_default;
    }

    /**
     * Shown behind the widget previews of the widget guide.
     */
    public static int getPreviewBackground() {
        if (defaultBackground == 0) initDefaultBackground();
        return defaultBackground;
    }

    /**
     * Backgrounds (fill) are cropped to the view; other images keep the view's scale type.
     */
    public static void loadImage(Context context, int resId, ImageView imageView, boolean fill) {
        if (imageView == null || !isContextValid(context)) return;
        if (fill) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageResource(resId);
    }

    // ------------------------------------------------------------
    // Dates
    // ------------------------------------------------------------

    /**
     * Offsets are in milliseconds already (WeatherEntity.getOffsetMillis, TimeZone raw offsets)
     * and pass through unchanged.
     */
    public static int getOffsetMillis(int offsetMillis) {
        return offsetMillis;
    }

    /**
     * The place's UTC offset from its forecast, or the device's while there is none.
     */
    public static int getTimeOffset(Address address, WeatherEntity weather) {
        if (weather == null) {
            return TimeZone.getDefault().getRawOffset();
        }
        return weather.getOffsetMillis();
    }

    /**
     * "Today" for the place's current day, else the weekday, e.g. "Tuesday". time is in Unix
     * seconds.
     */
    public static String getDayLabel(long time, int offsetMillis, Context context) {
        long millis = time * 1000L;
        String day = DateTimeUtils.formatDateWithPattern(millis, offsetMillis, "yyyyMMdd");
        String today = DateTimeUtils.formatDateWithPattern(System.currentTimeMillis(), offsetMillis, "yyyyMMdd");
        if (!day.isEmpty() && day.equals(today)) {
            return context.getString(R.string.lbl_today);
        }
        return DateTimeUtils.formatDateWithPattern(millis, offsetMillis, "EEEE");
    }

    /**
     * Short weekday and the date in the user's format, in the device's time zone, e.g. "Tue, Jan
     * 6, 2026".
     */
    public static String formatDayDate(Context context, long millis) {
        int offset = TimeZone.getDefault().getOffset(millis);
        String day = DateTimeUtils.formatDateWithPattern(millis, offset, "EEE");
        String date = DateTimeUtils.formatDateTime(context, millis, offset);
        return date.startsWith(day) ? date : day + ", " + date;
    }

    // ------------------------------------------------------------
    // Views
    // ------------------------------------------------------------

    public static boolean isEmpty(TextView textView) {
        return textView == null || TextUtils.isEmpty(textView.getText().toString().trim());
    }

    public static boolean hasText(TextView textView) {
        return !isEmpty(textView);
    }

    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Width as a percentage of the screen width; height as a size or a LayoutParams constant.
     */
    public static void resizeView(Context context, View view, int widthPercent, int height) {
        if (view == null) return;
        int width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /**
     * Keeps the screen on while a page that asks for it is shown.
     */
    public static void updateWindowFlags(Activity activity, boolean keepScreenOn) {
        if (activity == null || activity.getWindow() == null) return;
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private static Dialog loadingDialog;

    /**
     * Closes the shared loading dialog if one is showing.
     */
    public static void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        loadingDialog = null;
    }

    // ------------------------------------------------------------
    // Data: forecasts, search keys, assets
    // ------------------------------------------------------------

    /**
     * Dark Sky forecast JSON to WeatherEntity; null when it does not parse.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The one search key for places: lower case, accents stripped, punctuation and symbols turned
     * into single spaces, trimmed. "São Paulo, Brazil" gives "sao paulo brazil".
     */
    public static String normalizeSearchText(String text) {
        if (text == null) return "";
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{P}\\p{S}\\s]+", " ")
                .trim();
    }

    /**
     * The whole asset as UTF-8 text; "" when it is missing.
     */
    public static String readTextFile(Context context, String assetName) {
        StringBuilder text = new StringBuilder();
        try (InputStream in = context.getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
        return text.toString();
    }

    /**
     * The bundled cities of a country listed in DateFormats.COUNTRY_CODES, in the same record
     * format as Famous_Cities.
     */
    public static String getLocalCitiesData(Context context, String country) {
        return readTextFile(context, "Local_Cities_" + country.toUpperCase(Locale.US));
    }

    // ------------------------------------------------------------
    // Backend wire encoding (mirrored by stubs/backend/BackendServer)
    // ------------------------------------------------------------

    /**
     * The raw parameters as URL-safe Base64 of their UTF-8 bytes, without padding.
     */
    public static String encodeParams(String raw) {
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The backend answers in plain text.
     */
    public static String decodeResponse(String body) {
        return body;
    }

    public static String encodeUrlComponent(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            DebugLog.loge(e);
            return text;
        }
    }
}
