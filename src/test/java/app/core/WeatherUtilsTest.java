/*
 * Checks WeatherUtils and DateTimeUtils against fixed inputs under Robolectric: unit conversions
 * and formatting, settings reads, UV, moon, wind and summary labels, search-key normalising, and
 * day and time labels in a place's zone. Tests that write preferences assert the defaults first
 * and then the effect of their own writes, so the order of assertions inside a test matters.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.WindSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the weather pages, widgets and notifications rest on: units, labels, search keys, dates. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void convertsDarkSkyUnits() {
        // The expected values show the inputs are Fahrenheit, inches, millibars and miles per
        // hour: (32 - 32) × 5/9 = 0, -40 is the same in both scales, and 10 mph is 16.09 km/h,
        // 4.47 m/s, 8.69 knots and 14.67 ft/s.
        assertEquals(0, WeatherUtils.fahrenheitToCelsius(32), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(25.4, WeatherUtils.convertPrecipitationToMm(1), 1e-9);
        assertEquals(760, WeatherUtils.convertPressureToMmHg(1013.25), 0.1);
        assertEquals(29.92, WeatherUtils.convertPressureToInHg(1013.25), 0.01);
        assertEquals(16.09, WeatherUtils.convertWindSpeedToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.convertWindSpeedToMs(10), 0.01);
        assertEquals(8.69, WeatherUtils.convertWindSpeedToKnot(10), 0.01);
        assertEquals(14.67, WeatherUtils.convertWindSpeedToFts(10), 0.01);
    }

    @Test
    public void formatsInTheChosenUnitWithKmhAndMbarByDefault() {
        // With no stored unit, wind shows in km/h and pressure in mbar, rounded to whole numbers:
        // 16.09 becomes 16 and 1013.25 becomes 1013. After the writes, 8.69 knots rounds to 9 and
        // 29.92 inHg to 30. RadarTypes.getMetricValue reads the same two keys.
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        assertEquals("1013 mbar", WeatherUtils.formatPressure(context, 1013.25));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());
        assertEquals("9 knot", WeatherUtils.formatWindSpeed(context, 10));
        assertEquals("30 inHg", WeatherUtils.formatPressure(context, 1013.25));
    }

    @Test
    public void readsTheTemperatureAndClockSettingsAsWritten() {
        assertEquals(false, WeatherUtils.isFahrenheit(context));
        // The settings are stored as the string "true", not as booleans, and the default is
        // Celsius.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        assertEquals(true, WeatherUtils.isFahrenheit(context));
        assertEquals(true, WeatherUtils.is12HourFormat(context));
    }

    @Test
    public void labelsUvMoonWindAndSummaries() {
        // 3 is the first value labelled Moderate, since 2.9 is still Low; the full text puts the
        // number before the label.
        assertEquals("Low", WeatherUtils.getUvIndexLevel(context, 2.9));
        assertEquals("Moderate", WeatherUtils.getUvIndexLevel(context, 3));
        assertEquals("Very high", WeatherUtils.getUvIndexLevel(context, 10));
        assertEquals("11 (Extreme)", WeatherUtils.getUvIndexText(context, 11));

        // A phase just below 1 wraps round to new moon.
        assertEquals("New moon", WeatherUtils.getMoonPhaseName(0.99, context));
        assertEquals("First quarter", WeatherUtils.getMoonPhaseName(0.25, context));
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(0.5, context));
        assertEquals("Waning crescent", WeatherUtils.getMoonPhaseName(0.85, context));

        // 350 is within a sector of north, 44 falls in the NE sector, and a negative angle wraps,
        // so -90 reads as 270, west.
        assertEquals("N", WeatherUtils.getWindDirection(350, context));
        assertEquals("NE", WeatherUtils.getWindDirection(44, context));
        assertEquals("W", WeatherUtils.getWindDirection(-90, context));

        assertEquals("Light Rain throughout the day.",
                WeatherUtils.getSummaryText("Light Rain throughout the day.", context));
        assertEquals("Humid and Mostly Cloudy", WeatherUtils.getSummaryText("Humid and Mostly Cloudy", context));
        assertEquals("Snow", WeatherUtils.getPrecipTypeText(context, "snow"));
        // A null precipitation type is labelled Rain.
        assertEquals("Rain", WeatherUtils.getPrecipTypeText(context, null));
    }

    @Test
    public void normalisesSearchTextToOneKey() {
        // Keys are lower-cased, stripped of accents and commas, with runs of spaces collapsed and
        // ends trimmed; null gives an empty key.
        assertEquals("sao paulo brazil", WeatherUtils.normalizeSearchText("  São Paulo,  Brazil "));
        assertEquals("ho chi minh city", WeatherUtils.normalizeSearchText("Hồ Chí Minh City"));
        assertEquals("", WeatherUtils.normalizeSearchText(null));
    }

    @Test
    public void labelsDatesInThePlacesTimeZone() {
        // The offset is in milliseconds: 25,200,000. getDayLabel takes seconds while DateTimeUtils
        // takes milliseconds, hence the extra 000 below.
        int utcPlus7 = 7 * 3600 * 1000;
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Today", WeatherUtils.getDayLabel(now, utcPlus7, context));
        // 2024-01-01 20:00 UTC is already Tuesday in UTC+7.
        assertEquals("Tuesday", WeatherUtils.getDayLabel(1704139200L, utcPlus7, context));
        // 20:00 plus 7 hours is 03:00 on the next day.
        assertEquals("03:00", DateTimeUtils.formatTimeInZone(1704139200000L, utcPlus7, "HH:mm"));
        assertEquals("Jan 2, 2024", DateTimeUtils.formatDateTime(context, 1704139200000L, utcPlus7));
        // A stored date pattern replaces the default "MMM d, yyyy" style output.
        PreferenceHelper.setDefaultDateFormat(context, "dd/MM/yyyy");
        assertEquals("02/01/2024", DateTimeUtils.formatDateTime(context, 1704139200000L, utcPlus7));
    }
}
