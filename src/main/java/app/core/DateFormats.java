package app.core;

/**
 * Date patterns the user can pick (each works both with SimpleDateFormat and with Joda-Time), the
 * default one, and the countries whose local cities are bundled as assets.
 */
public class DateFormats {

    /**
     * Shown in this order in the date-format pickers; SettingActivity stores the first one that
     * renders today like the system date format.
     */
    public static final String[] PATTERNS = {
            "MMM d, yyyy",
            "d MMM yyyy",
            "EEE, MMM d",
            "dd/MM/yyyy",
            "MM/dd/yyyy",
            "yyyy/MM/dd",
            "dd-MM-yyyy",
            "MM-dd-yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy"
    };

    public static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy";

    /**
     * Two-letter codes of the countries that have an asset "Local_Cities_<code>" (see
     * WeatherUtils.getLocalCitiesData).
     */
    public static final String[] COUNTRY_CODES = {"GB", "IN", "US", "VN"};
}
