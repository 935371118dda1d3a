/*
 * Builds request URLs for geocoding, reverse geocoding, IP location and forecast lookups. Most
 * builders assemble a raw parameter string of version, a numeric type, an app id and a nested
 * upstream request, encode it with WeatherUtils.encodeParams, and append it as the single param
 * value of the backend api.php endpoint. AppConfig's language flag decides both the type number
 * and whether getLanguageCode adds a language code. Every address passes through resolve, so the
 * weather.server property can redirect all of them.
 */
package app.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.utility.DebugLog;

import java.util.Locale;

import ads.config.AppConfig;

import app.core.LanguageUtils;
import app.core.WeatherUtils;

public class WeatherUrls {

    /**
     * With the system property weather.server set (e.g. http://127.0.0.1:40123), the scheme and
     * host of address are replaced by it, so the app talks to a local server; otherwise address is
     * returned unchanged.
     */
    public static String resolve(String address) {
        String server = System.getProperty("weather.server");
        if (TextUtils.isEmpty(server)) {
            return address;
        }
        int hostStart = address.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : address.indexOf('/', hostStart + 3);
        // An address with no "://", or with nothing after the host, contributes nothing, so only
        // the server is returned.
        String rest = pathStart < 0 ? "" : address.substring(pathStart);
        // A trailing slash on server is dropped so the joined URL has one slash before the path.
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }

    /**
     * With language on this uses type 6 and appends a language argument; with it off it uses type
     * 4 and adds none. Coordinates use Java's default double formatting, e.g. 51.5 and -0.12 give
     * "latlng=51.5,-0.12".
     */
    public static String buildReverseGeocodeUrl(Context context, double lat, double lng) {
        boolean languageEnabled = AppConfig.getInstance().isLanguageEnabled();
        StringBuilder rawParam = new StringBuilder();
        rawParam.append("version=1&");
        if (languageEnabled) {
            rawParam.append("type=6");
        } else {
            rawParam.append("type=4");
        }
        rawParam.append("&app_id=").append("com.weather.forecast.weatherchannel");
        rawParam.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        rawParam.append("latlng=").append(lat).append(",").append(lng);
        rawParam.append("&key=TOH_KEY");
        if (languageEnabled) {
            rawParam.append("&language=").append(getLanguageCode(context));
        }
        StringBuilder url = new StringBuilder();
        url.append(resolve("http://api.weather-backend.example/api.php?"));
        // The whole raw string, nested request and its arguments included, becomes the value of
        // the single param argument.
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

    /**
     * Unlike the other builders, this targets the IP lookup host directly, with the key in its
     * query and no backend wrapper.
     */
    public static String buildIpFindUrl(String key) {
        return resolve("https://ipfind.co/me?auth=" + key);
    }

    /**
     * Always type 1 with no language variant, so it needs no Context.
     */
    public static String buildIpLocationUrl() {
        StringBuilder rawParam = new StringBuilder();
        rawParam.append("version=1&");
        rawParam.append("type=1");
        rawParam.append("&app_id=").append("com.weather.forecast.weatherchannel");
        rawParam.append("&request=https://ipfind.co/me?auth=TOH_KEY");
        StringBuilder url = new StringBuilder();
        url.append(resolve("http://api.weather-backend.example/api.php?"));
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

    /**
     * Like buildForecastUrl but adds timestamp as a third value and uses type 9 or 5; e.g. lat
     * 1.5, lng 2.5 and timestamp 1000 end the nested request with "1.5,2.5,1000".
     */
    public static String buildTimedForecastUrl(Context context, double lat, double lng, long timestamp) {
        boolean languageEnabled = AppConfig.getInstance().isLanguageEnabled();
        StringBuilder rawParam = new StringBuilder();
        rawParam.append("version=1&");
        if (languageEnabled) {
            rawParam.append("type=9");
        } else {
            rawParam.append("type=5");
        }
        rawParam.append("&app_id=").append("com.weather.forecast.weatherchannel");
        rawParam.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        rawParam.append(lat).append(",").append(lng).append(",").append(timestamp);
        if (languageEnabled) {
            rawParam.append("?lang=").append(getLanguageCode(context));
        }
        StringBuilder url = new StringBuilder();
        url.append(resolve("http://api.weather-backend.example/api.php?"));
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

    /**
     * Starts from the JVM default locale's language and, when a context is given, replaces it with
     * the one LanguageUtils reports, cut to two letters when longer (e.g. "fil" becomes "fi"). If
     * that lookup throws, the default value is kept.
     */
    private static String getLanguageCode(Context context) {
        String language = Locale.getDefault().getLanguage();
        if (context != null) {
            try {
                language = LanguageUtils.getLocale(context.getResources()).getLanguage();
                if (!TextUtils.isEmpty(language) && language.length() > 2) {
                    language = language.substring(0, 2);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return language;
    }

    /**
     * With language on this uses type 8 and adds a "?lang=" suffix to the nested request; with it
     * off it uses type 2 and the bare "lat,lng" path.
     */
    public static String buildForecastUrl(Context context, double lat, double lng) {
        boolean languageEnabled = AppConfig.getInstance().isLanguageEnabled();
        StringBuilder rawParam = new StringBuilder();
        rawParam.append("version=1&");
        if (languageEnabled) {
            rawParam.append("type=8");
        } else {
            rawParam.append("type=2");
        }
        rawParam.append("&app_id=").append("com.weather.forecast.weatherchannel");
        rawParam.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        rawParam.append(lat).append(",").append(lng);
        if (languageEnabled) {
            rawParam.append("?lang=").append(getLanguageCode(context));
        }
        StringBuilder url = new StringBuilder();
        url.append(resolve("http://api.weather-backend.example/api.php?"));
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

    /**
     * Uses type 7 with language or 4 without, the latter the same as reverse geocoding; the query
     * is escaped with WeatherUtils.encodeUrlComponent before it enters the nested request.
     */
    public static String buildGeocodeAddressUrl(Context context, String query) {
        boolean languageEnabled = AppConfig.getInstance().isLanguageEnabled();
        StringBuilder rawParam = new StringBuilder();
        rawParam.append("version=1&");
        if (languageEnabled) {
            rawParam.append("type=7");
        } else {
            rawParam.append("type=4");
        }
        rawParam.append("&app_id=").append("com.weather.forecast.weatherchannel");
        rawParam.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        rawParam.append("address=").append(WeatherUtils.encodeUrlComponent(query));
        rawParam.append("&key=TOH_KEY");
        if (languageEnabled) {
            rawParam.append("&language=").append(getLanguageCode(context));
        }
        StringBuilder url = new StringBuilder();
        url.append(resolve("http://api.weather-backend.example/api.php?"));
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }
}
