/*
 * Reads and writes the widget display options in shared preferences, each getter supplying a
 * default when its key is unset. The tap and visibility toggles read the old value, store the new
 * one, and call WeatherUtils.updateAllWidgets only when the value changed. The opacity and
 * settings-icon setters store without redrawing.
 */
package app.widget;

import android.content.Context;

import com.utility.SharedPreference;

import app.core.DeviceUtils;
import app.core.WeatherUtils;

public class WidgetSettings {

    /**
     * The 0.05 default applies until setOpacity stores a value; no range is enforced on either
     * side.
     */
    public static float getOpacity(Context context) { return SharedPreference.getFloat(context, "TRANSPARENT_WIDGET_OPACITY", 0.05f); }
    public static boolean isAlarmOnTimeClick(Context context) { return SharedPreference.getBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", false); }
    public static boolean isCalendarOnDateClick(Context context) { return SharedPreference.getBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", false); }
    /**
     * Location name and date/time default to shown except where DeviceUtils.isSmallScreen is true,
     * evaluated on each read while the key is unset.
     */
    public static boolean isShowLocationName(Context context) { return SharedPreference.getBoolean(context, "SHOW_CURRENT_LOCATION_NAME", !DeviceUtils.isSmallScreen(context)); }
    public static boolean isShowDateTime(Context context) { return SharedPreference.getBoolean(context, "SHOW_DATE_TIME", !DeviceUtils.isSmallScreen(context)); }
    public static boolean isShowSettingOnWidget(Context context) { return SharedPreference.getBoolean(context, "SHOW_SETTING_ON_WIDGET", true); }

    public static void setAlarmOnTimeClick(Context context, boolean value) {
        // The old value must be read before the write, since the comparison needs it; when the key
        // was unset, it compares against the default.
        boolean isAlarmOnTimeClick = isAlarmOnTimeClick(context);
        SharedPreference.setBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", value);
        if (value != isAlarmOnTimeClick)
            WeatherUtils.updateAllWidgets(context);
    }
    public static void setCalendarOnDateClick(Context context, boolean value) {
        boolean isCalendarOnDateClick = isCalendarOnDateClick(context);
        SharedPreference.setBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", value);
        if (value != isCalendarOnDateClick)
            WeatherUtils.updateAllWidgets(context);
    }

    public static void setShowLocationName(Context context, boolean value) {
        // With the key unset, the old value is the screen-size default, so setting true on a large
        // screen triggers no redraw.
        boolean showLocationName = isShowLocationName(context);
        SharedPreference.setBoolean(context, "SHOW_CURRENT_LOCATION_NAME", value);
        if (value != showLocationName)
            WeatherUtils.updateAllWidgets(context);
    }
    public static void setShowDateTime(Context context, boolean value) {
        boolean showDateTime = isShowDateTime(context);
        SharedPreference.setBoolean(context, "SHOW_DATE_TIME", value);
        if (value != showDateTime)
            WeatherUtils.updateAllWidgets(context);
    }

    public static void setShowSettingOnWidget(Context context, boolean value) {
        // Stored without calling updateAllWidgets, unlike the toggles above.
        SharedPreference.setBoolean(context, "SHOW_SETTING_ON_WIDGET", value);
    }

    public static void setOpacity(Context context, float value) {
        SharedPreference.setFloat(context, "TRANSPARENT_WIDGET_OPACITY", value);
    }
}
