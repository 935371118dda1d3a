/*
 * Formats timestamps as text in a fixed UTC offset using Joda-Time. formatDateTime and
 * formatDateWithPattern convert the timezone argument through WeatherUtils.getOffsetMillis, while
 * formatCurrentTime and formatTimeInZone pass it straight to DateTimeZone.forOffsetMillis, so
 * callers must supply the unit each one expects. Failures are logged and produce an empty string
 * rather than an exception.
 */
package app.core;

import android.content.Context;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.TimeZone;

public class DateTimeUtils {


    /**
     * Prefixes the short weekday unless the formatted date already starts with it. With day "Mon",
     * a date beginning "Mon" is kept as it is, and any other date becomes "Mon, " plus the date.
     * The weekday uses the JVM default locale and the date uses the app locale, so differing
     * locales also add the prefix.
     */
    public static String formatDayAndDate(Context context, int timezone) {
        StringBuilder dateBuilder = new StringBuilder();

        String day = formatDateWithPattern(System.currentTimeMillis(), timezone, "EEE");
        String date = formatDateTime(context, System.currentTimeMillis(), timezone);
        if (!date.startsWith(day)) {
            dateBuilder.append(day).append(", ");
        }

        dateBuilder.append(date);
        return dateBuilder.toString().trim();

    }

    /**
     * The pattern comes from PreferenceHelper and is printed in the app's current locale; an
     * out-of-range offset or a bad pattern is logged and returns "".
     */
    public static String formatDateTime(Context context, long timeInMillis, int timezone) {
        String formattedDate = "";
        try {
            int millis = WeatherUtils.getOffsetMillis(timezone);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(millis);
            DateTime dateTime = new DateTime(timeInMillis, zone);
            formattedDate = DateTimeFormat.forPattern(PreferenceHelper.getDefaultDateFormat(context))
                    .withLocale(LanguageUtils.getLocale(context.getResources())).print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedDate;
    }

    /**
     * An invalid pattern falls back to DateFormats.DEFAULT_DATE_FORMAT. If that also fails, the
     * result is an empty string.
     */
    public static String formatDateWithPattern(long timeInMillis, int timezone, String pattern) {
        String formattedDate = "";
        DateTimeFormatter formatter = null;
        try {
            formatter = DateTimeFormat.forPattern(pattern);
        } catch (Exception e) {
            try {
                formatter = DateTimeFormat.forPattern(DateFormats.DEFAULT_DATE_FORMAT);
            } catch (Exception fallbackError) {
                DebugLog.loge(fallbackError);
                return formattedDate;
            }
        }

        // Runs with either the requested formatter or the fallback one; a failure here still
        // returns "".
        try {
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(WeatherUtils.getOffsetMillis(timezone));
            DateTime dateTime = new DateTime(timeInMillis, dateTimeZone);
            formattedDate = formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return formattedDate;

    }


    public static String formatCurrentTime(int timezone, String pattern) {
        String timeStr = "";
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            // The timezone argument is used directly as an offset in milliseconds, with no
            // conversion through WeatherUtils.
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timezone);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), dateTimeZone);
            timeStr = formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return timeStr;
    }


    public static String formatTimeInZone(long time, int timezone, String pattern) {
        String timeStr = "";

        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);

            DateTimeZone zone = DateTimeZone.forOffsetMillis(timezone);

            // Round-trips the fixed zone through java.util.TimeZone; if that throws, the
            // fixed-offset zone built above is used unchanged.
            try {

                TimeZone tz = zone.toTimeZone();
                zone = DateTimeZone.forTimeZone(tz);


            } catch (Exception ignored) {
            }

            DateTime dateTime = new DateTime(time, zone);

            timeStr = formatter.print(dateTime);


        } catch (Exception e) {
            DebugLog.loge(e);

        }

        return timeStr;
    }


}
