package app.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.utility.DebugLog;

import java.util.Locale;

import ads.config.AppConfig;

import app.core.LanguageUtils;
import app.core.WeatherUtils;

public class WeatherUrls {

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
        url.append("http://api.weather-backend.example/api.php?");
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

    public static String buildIpFindUrl(String key) {
        return "https://ipfind.co/me?auth=" + key;
    }

    public static String buildIpLocationUrl() {
        StringBuilder rawParam = new StringBuilder();
        rawParam.append("version=1&");
        rawParam.append("type=1");
        rawParam.append("&app_id=").append("com.weather.forecast.weatherchannel");
        rawParam.append("&request=https://ipfind.co/me?auth=TOH_KEY");
        StringBuilder url = new StringBuilder();
        url.append("http://api.weather-backend.example/api.php?");
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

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
        url.append("http://api.weather-backend.example/api.php?");
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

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
        url.append("http://api.weather-backend.example/api.php?");
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }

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
        url.append("http://api.weather-backend.example/api.php?");
        url.append("param=").append(WeatherUtils.encodeParams(rawParam.toString()));
        DebugLog.logd("\nRaw param: " + rawParam + "\nURL: " + url);
        return url.toString().trim();
    }
}
