/*
 * Two constant arrays of two-letter country codes, shared as interface constants.
 */
package app.core;

public interface CountryCodes {
    String[] FAHRENHEIT_COUNTRY_CODES = {"BS", "BZ", "KY", "PW", "US"};
    String[] IMPERIAL_COUNTRY_CODES = {"GB", "US", "WS", "BS", "BZ", "VG", "VI", "KY", "DM", "DO", "GD", "MM"};
}
