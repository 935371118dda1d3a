/*
 * Shared base for the app's home-screen weather widget providers: it builds the RemoteViews parts
 * the widget layouts share (click PendingIntents, empty-location views, backgrounds, refresh icon
 * state, forecast list adapters) and leaves drawing a single widget to updateWidget. Taps come
 * back as explicit broadcasts made by createActionIntent, with the real action in the
 * WIDGET_ACTION extra. onReceive reads that extra and the widget id, then calls the lazily created
 * WidgetController, queues work through requestWeatherUpdate, or redraws.
 * onAppWidgetOptionsChanged stores the host's maximum height under one preference key per row
 * count, and isCompact, isLarge and isExpanded compare that stored value with fixed thresholds.
 * onUpdate loads the time and temperature preferences into fields before drawing.
 */
package app.widget2;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.WindSpeed;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.WidgetDataService;
import com.weather.forecast.weatherchannel.service.WidgetService;
import com.weather.forecast.weatherchannel.widgets.items.WidgetDailyService;
import com.weather.forecast.weatherchannel.widgets.items.WidgetHourlyService;

import app.widget.WidgetController;
import app.widget.WidgetHelper;
import app.widget.WidgetSettings;

import app.core.BackgroundResources;
import app.core.DateTimeUtils;
import app.core.DeviceUtils;
import app.core.LanguageUtils;
import app.core.WeatherUtils;

import events.AddressChangeEvent;
import app.graphics.RoundedCornerDrawable;

import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseWidgetProvider extends AbstractWidgetProvider {


    /**
     * Null until the first tapped action reaches onReceive, which creates it and reuses it for
     * later actions on this provider instance.
     */
    protected WidgetController controller;
    /**
     * "F" or "C", set by loadTimeFormatPreferences.
     */
    protected String temperatureUnit = "C";
    /**
     * "12h" or "24h", set by loadTimeFormatPreferences. It picks the clock pattern in both empty
     * views, so they show a 12-hour clock until preferences have been loaded.
     */
    protected String timeFormat = "12h";
    /**
     * Number of saved addresses, refreshed at each onUpdate before any widget is drawn.
     */
    protected int addressCount = 0;


    /**
     * Null-guarded so callbacks can pass whatever context they received; onUpdate, onReceive,
     * onEnabled, onDisabled and onDeleted all call it.
     */
    public static void startWidgetService(Context context) {
        if (context != null) {
            WidgetService.start(context);
        }
    }


    /**
     * Create a GradientDrawable with two colors for background
     */
    private GradientDrawable createGradientBackground(Context context, int startColorRes, int endColorRes) {
        // Colors are resolved from resource ids into color ints, which GradientDrawable takes.
        // applyBackgroundBitmap passes the same color for both ends, which gives a flat fill.
        int[] colors = new int[]{
                ContextCompat.getColor(context, startColorRes),
                ContextCompat.getColor(context, endColorRes)
        };

        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    }

    /**
     * The hour text opens the system alarm list and the date text opens the calendar, unless the
     * matching widget setting is off, in which case each opens SettingActivity instead. The fixed
     * request codes 113 and 114 keep the two PendingIntents apart. The intents carry nothing per
     * widget, so all widgets share them.
     */
    private void bindTimeClickIntents(Context context, RemoteViews remoteViews, int appWidgetId) {
        Intent intentAlarm = new Intent("android.intent.action.SHOW_ALARMS");
        if (!WidgetSettings.isAlarmOnTimeClick(context)) {
            intentAlarm = new Intent(context, SettingActivity.class);
        }
        // NEW_TASK is needed because the activity is launched from outside any activity, by the
        // host through the PendingIntent.
        intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentTime = PendingIntent.getActivity(context, 113, intentAlarm, WeatherUtils.getPendingIntentFlags());
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_hour, pendingIntentTime);

        // CalendarContract.CONTENT_URI with a "time" path segment targets the calendar app's time
        // view.
        Intent intentCalendar = new Intent(Intent.ACTION_VIEW,
                CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build());
        if (!WidgetSettings.isCalendarOnDateClick(context)) {
            intentCalendar = new Intent(context, SettingActivity.class);
        }
        intentCalendar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentDate = PendingIntent.getActivity(context, 114, intentCalendar, WeatherUtils.getPendingIntentFlags());
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_date, pendingIntentDate);

    }

    /**
     * Starts SettingActivity directly rather than through a PendingIntent, passing the address id
     * stored for this widget. Using the widget id as the action keeps intents for different
     * widgets distinct. Any failure to start is printed and swallowed, so the tap just does
     * nothing.
     */
    private void openLocationSettings(Context context, int appWidgetId) {
        try {
            String address_id = WidgetHelper.getAddressId(context, appWidgetId);
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Update refresh indicator state (refresh/progress) on the widget's views
     */
    protected void updateRefreshIndicator(Context context, int appWidgetId, RemoteViews views) {
        // While WidgetHelper holds an entry for this widget id (onReceive puts one when a refresh
        // is tapped), the animated icon replaces the tappable static one. Exactly one of the two
        // views is visible after this call.
        if (WidgetHelper.hasAddress(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
    }


    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        // Shown when the widget has no address: a not-found message, the device's current date and
        // time, and a tap target that opens SettingActivity for this widget.
        RemoteViews emptyView = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        emptyView.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        // getRawOffset is the default zone's standard offset in milliseconds, without any
        // daylight-saving shift.
        String gmtOffset = formatGmtOffset(context, TimeZone.getDefault().getRawOffset());
        emptyView.setTextViewText(R.id.tv_widget_date, gmtOffset);
        // No weather exists here, so an empty condition code is passed. With the dark-background
        // preference on, the dark drawable is used instead.
        emptyView.setImageViewResource(R.id.iv_background_widget_empty,
                getBackgroundResource(context, ""));
        // Example: at 14:05, "12h" gives "02:05 PM" and "24h" gives "14:05".
        if (timeFormat.equals("12h")) {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        bindTimeClickIntents(context, emptyView, appWidgetId);
        Intent intent = new Intent(context, SettingActivity.class);
        // The request code below is a fixed constant, so setting the widget id as the action is
        // what keeps each widget's PendingIntent separate. The id extra alone would not
        // distinguish them.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, WeatherUtils.getPendingIntentFlags());
        emptyView.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return emptyView;
    }

    public RemoteViews buildTransparentEmptyViews(Context context, int appWidgetId) {
        // Same content as buildEmptyViews, but on the transparent layout. Instead of a drawable
        // resource, the background is a rounded bitmap at the user's chosen opacity.
        RemoteViews emptyView = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);
        emptyView.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        String gmtOffset = formatGmtOffset(context, TimeZone.getDefault().getRawOffset());
        emptyView.setTextViewText(R.id.tv_widget_date, gmtOffset);
        if (timeFormat.equals("12h")) {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        bindTimeClickIntents(context, emptyView, appWidgetId);
        applyBackgroundBitmap(context, emptyView, appWidgetId, WidgetSettings.getOpacity(context));
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, WeatherUtils.getPendingIntentFlags());
        emptyView.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return emptyView;
    }

    /**
     * Requests new weather only when every check passes: all arguments are present, WidgetHelper
     * allows a request for this address id, a network is available, and the cached data has a
     * positive update time.
     */
    protected void refreshIfStale(Context context, Address address, WeatherEntity weather) {
        if (context == null || address == null || weather == null) {
            return;
        }

        String address_id = ApplicationModules.getAddressId(address);
        if (!WidgetHelper.isRequestAllowed(address_id)) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(context)) {
            return;
        }
        if (weather.getUpdatedTime() <= 0) {
            return;
        }

        // 30 * 60 * 1000 is 1,800,000 ms, or thirty minutes. Data updated 40 minutes ago gives
        // diff 2,400,000 and triggers a request; 10 minutes ago gives 600,000 and does not.
        // Math.abs makes an update time more than thirty minutes ahead of the clock count as stale
        // too.
        long diff = System.currentTimeMillis() - weather.getUpdatedTime();
        if (Math.abs(diff) >= 30 * 60 * 1000) {
            requestWeatherUpdate(context, address);
        }
    }


    /**
     * The dark-background preference, off by default, overrides the condition-based drawable
     * whatever the condition.
     */
    protected int getBackgroundResource(Context context, String conditionCode) {
        int backgroundResource = BackgroundResources.getWidgetBackgroundDrawable(conditionCode);

        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            backgroundResource = R.drawable.dark_widget_bg;
        }

        return backgroundResource;
    }

    /**
     * Opaque widgets: the background of the address's cached condition on iv_background_widget.
     * With no address or no cached weather the default background is used.
     */
    protected void applyConditionBackground(Context context, RemoteViews rv, Address address) {
        WeatherEntity weather = (address == null) ? null
                : ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
        String icon = (weather == null || weather.getCurrently() == null) ? "" : weather.getCurrently().getIcon();
        rv.setImageViewResource(R.id.iv_background_widget, getBackgroundResource(context, icon));
    }

    /**
     * Format date by GMT Offset
     */
    protected String formatGmtOffset(Context context, int gmtOffset) {

        // gmtOffset is in milliseconds, as returned by TimeZone.getRawOffset or getOffsetMillis.
        return DateTimeUtils.formatDayAndDate(context, gmtOffset);
    }


    /**
     * Get timezone offset in milliseconds
     */
    protected int getOffsetMillis(Address address, WeatherEntity weather) {
        // Without weather data, the device's standard offset is the fallback. Otherwise the offset
        // stored with the weather is used, so times follow the location rather than the phone.
        if (weather == null) {
            return TimeZone.getDefault().getRawOffset();
        }
        return weather.getOffsetMillis();
    }

    /**
     * Create PendingIntent for widget actions
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // An explicit broadcast to the concrete provider class, so the tap arrives in this
        // provider's onReceive. The action string also goes into the WIDGET_ACTION extra, which is
        // what onReceive matches.
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.weather.forecast.weatherchannel.WIDGET_ACTION", action);
        // Request code 0 is shared by every action, so the Intent action must differ per action
        // and widget: "...WIDGET_NEXT" for widget 42 becomes "...WIDGET_NEXT42". Without the
        // suffix, two widgets' intents would compare equal, since extras are ignored, and resolve
        // to one PendingIntent.
        intent.setAction(action + appWidgetId);
        return PendingIntent.getBroadcast(context, 0, intent, WeatherUtils.getPendingIntentFlags());
    }


    /**
     * Get condition icon based on type
     */
    protected int getConditionIcon(String iconType, String conditionCode) {
        // contains is case-sensitive. Any iconType with "Humid" in it swaps the condition icon for
        // the humidity drawable.
        int iconResource = WeatherUtils.getWeatherIcon(conditionCode);
        if (iconType.contains("Humid")) {
            iconResource = R.drawable.humidity;
        }
        return iconResource;
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A null bundle leaves the stored heights unchanged and skips the redraw.
        if (newOptions == null) {
            return;
        }
        context = LanguageUtils.applySavedLanguage(context);

        // The raw "appWidgetMaxHeight" option is the host's maximum height in dp, unboxed to int
        // here.
        int maxHeight = (int) newOptions.get("appWidgetMaxHeight");

        // One preference key per row count holds the latest height, so all widgets with the same
        // row count share the value that isCompact, isLarge and isExpanded read back. The
        // large-resolution flag uses the same thresholds as isLarge: a two-row widget at 230 sets
        // it true, at 200 false. Row counts other than 1 to 4 store nothing and leave the flag
        // unchanged.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }
        }
        // All widgets are redrawn, not just the one whose options changed.
        WeatherUtils.updateAllWidgets(context);
        DebugLog.logd(
                "\n---------------" +
                        "\nRow: " + getRowCount() +
                        "\nmaxHeight: " + maxHeight +
                        "\n---------------");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        startWidgetService(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        startWidgetService(context);
        // onEnabled and onDisabled run when the first widget of this provider is added and when
        // the last is removed. Only on devices where DeviceUtils detects an auto-start manager is
        // the check posted on EventBus.
        if (DeviceUtils.hasAutoStartManager(context)) {
            EventBus.getDefault().post(AddressChangeEvent.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        startWidgetService(context);
        if (DeviceUtils.hasAutoStartManager(context)) {
            EventBus.getDefault().post(AddressChangeEvent.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts (update, delete, enable, disable,
        // options) to the callbacks above before any tap handling. Every broadcast, taps included,
        // also starts the service.
        super.onReceive(context, intent);

        startWidgetService(context);
        if (intent != null && intent.getExtras() != null) {
            String widgetAction = "";
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.weather.forecast.weatherchannel.WIDGET_ACTION")) {
                widgetAction = String.valueOf(bundle.getString("com.weather.forecast.weatherchannel.WIDGET_ACTION", ""));
            }
            // Defaults to -1 when the id extra is absent; that value is still passed on to the
            // controller and refresh calls.
            int appWidgetId = -1;
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            // Broadcasts without a WIDGET_ACTION extra, such as standard update broadcasts, stop
            // here after the service start.
            if (!widgetAction.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + widgetAction);
                if (controller == null) {
                    controller = new WidgetController();
                }
                // The checks are separate ifs, but the action strings all differ, so at most one
                // branch runs.
                if (widgetAction.equals("com.weather.forecast.weatherchannel.WIDGET_NEXT")) {
                    controller.nextAddress(context, appWidgetId, getWidgetClass());
                }
                if (widgetAction.equals("com.weather.forecast.weatherchannel.WIDGET_PREVIOUS")) {
                    controller.previousAddress(context, appWidgetId, getWidgetClass());
                }
                if (widgetAction.equals("com.weather.forecast.weatherchannel.WIDGET_REFRESH")) {
                    // Looks up the address id stored for this widget and clears WidgetHelper's
                    // request record for it. If no address matches the id, nothing is requested or
                    // redrawn.
                    String address_id = WidgetHelper.getAddressId(context, appWidgetId);
                    WidgetHelper.clearRequest(address_id);
                    DebugLog.loge("address_id: " + address_id);
                    Address address = ApplicationModules.getAddressByName(context, address_id);
                    if (address != null) {
                        // The address is recorded before the widgets are redrawn because
                        // updateRefreshIndicator reads hasAddress to choose the animated icon.
                        WidgetHelper.putAddress(appWidgetId, ApplicationModules.getAddressId(address));
                        requestWeatherUpdate(context, address);
                        controller.updateWidgets(context, getWidgetClass());
                    }
                }

                if (widgetAction.equals("com.weather.forecast.weatherchannel.WIDGET_HOURLY_NEXT")) {
                    // Hourly taps go to hourlyPageTaps and daily taps to dailyPageTaps, keyed
                    // by the widget id as a string, before the widget is redrawn.
                    WidgetHelper.hourlyPageTaps.add(String.valueOf(appWidgetId));
                    WeatherUtils.refreshWidget(context, appWidgetId);
                }

                if (widgetAction.equals("com.weather.forecast.weatherchannel.WIDGET_DAILY_NEXT")) {
                    WidgetHelper.dailyPageTaps.add(String.valueOf(appWidgetId));
                    WeatherUtils.refreshWidget(context, appWidgetId);
                }
                // These two actions follow the same settings as bindTimeClickIntents: when the
                // setting is off, the tap opens SettingActivity with this widget's address id
                // instead.
                if (widgetAction.equals("WIDGET_OPEN_CALENDAR")) {
                    if (WidgetSettings.isCalendarOnDateClick(context)) {
                        WeatherUtils.openCalendar(context);
                    } else {
                        openLocationSettings(context, appWidgetId);
                    }
                }
                if (widgetAction.equals("WIDGET_OPEN_ALARM")) {
                    if (WidgetSettings.isAlarmOnTimeClick(context)) {
                        WeatherUtils.openAlarm(context);
                    } else {
                        openLocationSettings(context, appWidgetId);
                    }
                }
                // This string must match the one bindClickHandlers registers character for
                // character. The toast text uses the saved language.
                if (widgetAction.equals("com.weather.forecast.weatherchannelWIDGET_POWER_SAVE_MODE_WARNING")) {
                    UtilsLib.showToast(LanguageUtils.applySavedLanguage(context), R.string.msg_power_save_mode_is_active);
                }
            }

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Until setup is finished, nothing is drawn and the service is not started.
        if (!PreferenceHelper.isSetupDone(context)) {
            return;
        }

        context = LanguageUtils.applySavedLanguage(context);

        // Fields are filled before the loop because helpers used while drawing, such as
        // buildEmptyViews, read timeFormat.
        addressCount = ApplicationModules.getAddressList(context).size();
        loadTimeFormatPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        startWidgetService(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // After every widget has been drawn and super has run, each id is passed once more to
        // WeatherUtils.refreshWidget.
        for (int appWidgetId : appWidgetIds) {
            WeatherUtils.refreshWidget(context, appWidgetId);
        }
    }


    /**
     * Format wind speed based on unit preference
     */
    protected String formatWindSpeed(Context context, double windSpeed) {
        // The WIND_SPEED_UNIT preference, defaulting to Kmh, is compared with each WindSpeed name
        // in turn, and the first match converts the value and appends its unit label. Any other
        // stored value falls through to the last branch, which rounds the value unconverted and
        // labels it in miles.
        StringBuilder windText = new StringBuilder();
        WindSpeed defaultUnit = WindSpeed.Kmh;
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", defaultUnit.toString()).equals(defaultUnit.toString()))
            windText.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKmh(windSpeed))))
                    .append(" ").append(context.getString(R.string.distance_km));
        else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", defaultUnit.toString()).equals(WindSpeed.Ms.toString()))
            windText.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToMs(windSpeed))))
                    .append(" ").append(context.getString(R.string.distance_ms));
        else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", defaultUnit.toString()).equals(WindSpeed.Knot.toString()))
            windText.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKnot(windSpeed))))
                    .append(" ").append(context.getString(R.string.distance_knot));
        else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", defaultUnit.toString()).equals(WindSpeed.Fts.toString()))
            windText.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToFts(windSpeed))))
                    .append(" ").append(context.getString(R.string.distance_fts));
        else
            windText.append(String.valueOf(Math.round(windSpeed)))
                    .append(" ").append(context.getString(R.string.distance_mi));
        // Math.round yields a whole number, so a converted 12.6 shows as "13" followed by a space
        // and the label. trim removes any whitespace at either end.
        return windText.toString().trim();
    }

    /**
     * Bind click handlers for widget actions
     */
    protected void bindClickHandlers(Context context, RemoteViews views, int appWidgetId, Address address) {
        // Next, previous and refresh each get a per-widget broadcast that onReceive dispatches by
        // action.
        PendingIntent intentNext = createActionIntent(context, appWidgetId, "com.weather.forecast.weatherchannel.WIDGET_NEXT");
        PendingIntent intentPrevious = createActionIntent(context, appWidgetId, "com.weather.forecast.weatherchannel.WIDGET_PREVIOUS");
        PendingIntent intentRefresh = createActionIntent(context, appWidgetId, "com.weather.forecast.weatherchannel.WIDGET_REFRESH");
        // The animated refresh icon and the power-save warning use a fixed id of 11 instead of
        // appWidgetId, so all widgets share those two PendingIntents. "fake" matches no branch in
        // onReceive, so a tap on the spinning icon is only logged.
        PendingIntent intentRefreshAnimation = createActionIntent(context, 11, "fake");
        PendingIntent intentWarningLowPower = createActionIntent(context, 11, "com.weather.forecast.weatherchannelWIDGET_POWER_SAVE_MODE_WARNING");

        views.setOnClickPendingIntent(R.id.iv_next_widget, intentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, intentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, intentRefresh);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, intentRefreshAnimation);
        views.setOnClickPendingIntent(R.id.iv_widget_warning, intentWarningLowPower);

        // Binding intents to lists
        PendingIntent intentHourly = createActionIntent(context, appWidgetId, "com.weather.forecast.weatherchannel.WIDGET_HOURLY_NEXT");
        PendingIntent intentDaily = createActionIntent(context, appWidgetId, "com.weather.forecast.weatherchannel.WIDGET_DAILY_NEXT");


        // A tap on any list item goes through its template and reaches onReceive as the hourly or
        // daily next-page action for this widget.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, intentHourly);
        views.setPendingIntentTemplate(R.id.widget_daily_list, intentDaily);

        bindTimeClickIntents(context, views, appWidgetId);

        // Main widget click -> open app/settings

        Intent mainIntent = new Intent(context, SettingActivity.class);
        // The action is the current time multiplied by the widget id, so it changes with every
        // bind and a fresh PendingIntent results each time. address must not be null, because its
        // formatted address is read for the extra.
        mainIntent.setAction(String.valueOf(System.currentTimeMillis() * appWidgetId));
        mainIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 115 and 116 keep this and the settings PendingIntent apart: for widget 1
        // both actions are the same timestamp.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 115, mainIntent, WeatherUtils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.rl_widget, mainPendingIntent);

        Intent intentSetting = new Intent(context, SettingActivity.class);
        intentSetting.setAction(System.currentTimeMillis() + "");
        intentSetting.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, 116, intentSetting, WeatherUtils.getPendingIntentFlags());
        views.setOnClickPendingIntent(R.id.iv_widget_setting, pendingIntentSetting);


        if (WidgetSettings.isShowSettingOnWidget(context)) {
            views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }


        // The date, hour and time-type views share one visibility setting.
        int dateTimeVisibility = WidgetSettings.isShowDateTime(context) ? View.VISIBLE : View.GONE;
        views.setViewVisibility(R.id.tv_widget_date, dateTimeVisibility);
        views.setViewVisibility(R.id.tv_widget_hour, dateTimeVisibility);
        views.setViewVisibility(R.id.tv_time_type, dateTimeVisibility);

        // The warning icon shows only when WeatherUtils reports the warning condition; tapping it
        // shows the power-save toast.
        if (WeatherUtils.shouldShowWarning(context)) {
            views.setViewVisibility(R.id.iv_widget_warning, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_warning, View.GONE);

        }
    }


    /**
     * Compares the stored height for this row count with the lowest of the three threshold sets:
     * 89, 198, 308 and 417 for one to four rows. With no height stored, the default of 1 gives
     * false, except that a particular Build.MODEL prefix counts as compact for one or two rows.
     * Example: a two-row widget stored at 230 is compact and large (224) but not expanded (270).
     */
    protected boolean isCompact(Context context) {
        String name = Build.MODEL;
        boolean val = false;

        if (getRowCount() == 1) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (maxHeight >= 89 || name.startsWith("SM-G950F")) {
                val = true;
            }
        } else if (getRowCount() == 2) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (maxHeight >= 198 || name.startsWith("SM-G950F")) {
                val = true;
            }
        } else if (getRowCount() == 3) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (maxHeight >= 308) {
                val = true;
            }
        } else if (getRowCount() == 4) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (maxHeight >= 417) {
                val = true;
            }
        }
        return val;
    }

    protected boolean isExpanded(Context context) {

        // Thresholds are 125, 270, 415 and 560 for one to four rows. Each is above the isLarge and
        // isCompact value for the same row count, so an expanded widget is also large and, by
        // height, compact. Other row counts return false.
        if (getRowCount() == 1) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 125;
        } else if (getRowCount() == 2) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 270;
        } else if (getRowCount() == 3) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 415;
        } else if (getRowCount() == 4) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 560;
        }

        return false;
    }

    //  Check if widget is large
    protected boolean isLarge(Context context) {

        // Same thresholds as the large-resolution flag set in onAppWidgetOptionsChanged, so both
        // agree for a row count's latest stored height.
        if (getRowCount() == 1) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 100;
        } else if (getRowCount() == 2) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 224;
        } else if (getRowCount() == 3) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 345;
        } else if (getRowCount() == 4) {
            Integer maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 468;
        }

        return false;
    }

    //  Request weather update
    protected void requestWeatherUpdate(Context context, Address address) {
        // Hands the address id to WidgetDataService as queued work, with the refresh marker extra.
        // Any exception is logged and dropped, so callers get no failure signal.
        try {
            String id = ApplicationModules.getAddressId(address);
            Intent intent = new Intent(context, WidgetDataService.class);
            intent.putExtra("com.weather.forecast.weatherchannel.WIDGET_REFRESH", "com.weather.forecast.weatherchannel.WIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", id);
            WidgetDataService.enqueueWork(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    // Load time/temperature format preferences
    protected void loadTimeFormatPreferences(Context context) {
        // Both preferences are read fresh on each call; onUpdate calls this before drawing any
        // widget.
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    // Bind remote adapters for lists
    @TargetApi(14)
    protected void bindRemoteAdapters(Context context, RemoteViews rv, int appWidgetId) {
        // Daily forecast list adapter
        Intent i = new Intent(context, WidgetDailyService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI form becomes its data so that each widget's adapter intent differs.
        // Extras are ignored when intents are compared, so without this all widgets would bind the
        // same list service intent.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_daily_list, i);
        // Both lists share one empty view, shown while the bound adapter has no items.
        rv.setEmptyView(R.id.widget_daily_list, R.id.tv_widget_list_empty);

        // Hourly forecast list adapter
        Intent ih = new Intent(context, WidgetHourlyService.class);
        ih.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ih.setData(Uri.parse(ih.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_hourly_list, ih);
        rv.setEmptyView(R.id.widget_hourly_list, R.id.tv_widget_list_empty);
    }

    // Apply background bitmap with opacity
    protected void applyBackgroundBitmap(Context context, RemoteViews rv, int appWidgetId, float opacity) {
        try {
            // Create gradient background
            Drawable gradientDrawable = createGradientBackground(context, R.color.dark, R.color.dark);
            // Opacity is a fraction from 0 to 1 scaled to alpha 0 to 255: 0.6 gives
            // Math.round(153.0) = 153.
            gradientDrawable.setAlpha(Math.round(255 * opacity));

            Bitmap bitmap = RoundedCornerDrawable.toBitmap(gradientDrawable);
            RoundedCornerDrawable rcDrawable = new RoundedCornerDrawable(bitmap);
            rcDrawable.setCornerRadius(50);

            // Drawn into a new bitmap: drawn onto the one it wraps, the fill would blend over
            // itself (a higher opacity than chosen) and the corners would stay filled.
            rv.setImageViewBitmap(R.id.iv_background_widget, RoundedCornerDrawable.toBitmap(rcDrawable));
        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught, and the image is then left as it was.
            DebugLog.loge(e);
        }
    }
}
