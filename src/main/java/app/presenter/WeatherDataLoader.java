/*
 * Sends forecast and hourly-forecast GET requests through HttpRequester2 and reports each outcome
 * to a RequestCallback, tagged with the loader's two request types. The public getters refuse
 * requests while the last update time is still fresh, then call requestWeather. The window is 15
 * minutes for getWeatherData and 30 for getWeatherDataHourly. requestHourlyWeather sends the timed
 * request with no such check. Each sent request posts a 10-second timeout Runnable on its own
 * Handler. The response handler and the timeout both clear the in-flight flag, and the timeout
 * also cancels the queued request by tag. A response succeeds only when its body contains
 * "timezone" and "hourly" and not "NO DATA".
 */
package app.presenter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.BaseApplication;

/**
 * Allows at most one forecast request and one hourly request in flight. Every failure, refusal or
 * throttle is reported through onError with code -101.
 */
public class WeatherDataLoader {

    /**
     * The second constructor can replace this type. It is also part of the request tag
     * "GET_WEATHER_DATA" plus the type.
     */
    private RequestType weatherRequestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private RequestCallback listener;
    private boolean weatherRequesting = false;
    private boolean hourlyRequesting = false;
    /**
     * Returned as the key of forecast results; it stays "" until setLocationKey is called.
     */
    private String locationKey = "";
    private Handler timeoutHandler = new Handler();
    private Handler hourlyTimeoutHandler = new Handler();

    public WeatherDataLoader(RequestCallback listener) {
        this.listener = listener;
    }


    public WeatherDataLoader(RequestType weatherRequestType, RequestCallback listener) {
        this.listener = listener;
        this.weatherRequestType = weatherRequestType;
    }


    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (weatherRequesting) {
                DebugLog.logd("Cancel get weather data");
                // The cancelled request never answers, so the flag is cleared here.
                weatherRequesting = false;
                // The sent tag is built at run time and cancelAll(tag) compares by identity, so
                // the tag is matched by value.
                if (BaseApplication.getInstance() != null)
                    BaseApplication.getInstance().getRequestQueue().cancelAll(
                            request -> ("GET_WEATHER_DATA" + weatherRequestType.toString()).equals(request.getTag()));
                if (listener != null)
                    listener.onError(weatherRequestType, -101, "");
            }
        }
    };

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyRequesting) {
                DebugLog.logd("Cancel get weather data hourly");
                hourlyRequesting = false;
                if (BaseApplication.getInstance() != null)
                    BaseApplication.getInstance().getRequestQueue().cancelAll(
                            request -> ("GET_WEATHER_DATA" + hourlyRequestType.toString()).equals(request.getTag()));
                // Reported under the hourly type, so the listener can tell the two timeouts apart.
                if (listener != null)
                    listener.onError(hourlyRequestType, -101, "");
            }
        }
    };

    private void requestWeather(Context context, double latitude, double longitude) {
        // A second call while one request is in flight is refused with an error rather than
        // queued; the first request keeps running.
        if (weatherRequesting) {
            if (listener != null) {
                listener.onError(weatherRequestType, -101, "");
            }
            return;
        }
        weatherRequesting = true;
        HttpRequester2 requester = new HttpRequester2();
        requester.sendGet(
                WeatherUrls.buildForecastUrl(context, latitude, longitude),
                "GET_WEATHER_DATA" + weatherRequestType.toString(),
                true,
                (result, object) -> onWeatherResponse(result, object)
        );
        if (timeoutHandler == null) timeoutHandler = new Handler();
        // Removing the old timeout first leaves only the newest one pending.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 10000);
    }

    private void onWeatherResponse(boolean result, Object object) {
        // Cleared first, so isLoading is false when the listener runs. The posted timeout stays
        // and does nothing when it sees the flag false.
        weatherRequesting = false;
        if (result) {
            String responseJson = String.valueOf(object);
            // A body with both keys and no "NO DATA" is delivered. One that contains "NO DATA"
            // fails with the message "NO DATA", even when both keys are present.
            if (responseJson.contains("timezone")
                    && responseJson.contains("hourly")
                    && !responseJson.contains("NO DATA")) {
                if (listener != null) {
                    listener.onResult(weatherRequestType, responseJson, locationKey);
                }
                return;
            }
            if (listener != null) {
                String errorMsg = responseJson.contains("NO DATA") ? "NO DATA" : "";
                listener.onError(weatherRequestType, -101, errorMsg);
            }
        } else {
            if (listener != null) {
                listener.onError(weatherRequestType, -101, "");
            }
        }
    }

    /**
     * The timestamp comes back as the result key, so 12345 is delivered as "12345".
     */
    private void onHourlyResponse(long timestamp, boolean result, Object object) {
        hourlyRequesting = false;
        if (result) {
            String responseJson = String.valueOf(object);
            if (responseJson.contains("timezone")
                    && responseJson.contains("hourly")
                    && !responseJson.contains("NO DATA")) {
                if (listener != null) {
                    listener.onResult(hourlyRequestType, responseJson, String.valueOf(timestamp));
                }
                return;
            }
            if (listener != null) {
                String errorMsg = responseJson.contains("NO DATA") ? "NO DATA" : "";
                listener.onError(hourlyRequestType, -101, errorMsg);
            }
        } else {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
        }
    }


    /**
     * Has no freshness check, unlike the two getters below.
     */
    public void requestHourlyWeather(Context context, double latitude, double longitude, long timestamp) {
        if (hourlyRequesting) {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
            return;
        }
        hourlyRequesting = true;
        HttpRequester2 requester = new HttpRequester2();
        requester.sendGet(
                WeatherUrls.buildTimedForecastUrl(context, latitude, longitude, timestamp),
                "GET_WEATHER_DATA" + hourlyRequestType.toString(),
                true,
                (result, object) -> onHourlyResponse(timestamp, result, object)
        );
        if (hourlyTimeoutHandler == null) hourlyTimeoutHandler = new Handler();
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10000);
    }

    public void getWeatherData(Context context, double latitude, double longitude, long updatedTimestamp) {
        if (BaseApplication.getInstance() == null) {
            BaseApplication.sendRefreshBroadcast(context);
        }
        DebugLog.logd("getWeatherData");
        // A zero or negative timestamp skips the check, so the first load always sends a request.
        if (updatedTimestamp > 0) {
            long now = System.currentTimeMillis();
            // 900000 ms is 15 minutes. An update made 10 minutes ago gives 600000, which is below
            // the limit, so the call is refused with onError. Math.abs makes a future timestamp
            // count as fresh too.
            if (Math.abs(now - updatedTimestamp) < 900000) {
                Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: "
                        + UtilsLib.getDateTime(now, "HH:mm:ss") + "\nUpdated Time: "
                        + UtilsLib.getDateTime(updatedTimestamp, "HH:mm:ss"));
                if (listener != null) {
                    listener.onError(weatherRequestType, -101, "");
                }
                return;
            }
        }
        requestWeather(context, latitude, longitude);
    }

    public void getWeatherDataHourly(Context context, double latitude, double longitude, long updatedTimestamp) {
        if (BaseApplication.getInstance() == null) {
            BaseApplication.sendRefreshBroadcast(context);
        }
        // 1800000 ms is 30 minutes. An update made 20 minutes ago gives 1200000, which is below
        // the limit, so the call is refused.
        if (updatedTimestamp > 0 && Math.abs(System.currentTimeMillis() - updatedTimestamp) < 1800000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: "
                    + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: "
                    + UtilsLib.getDateTime(updatedTimestamp, "HH:mm:ss"));
            if (listener != null) {
                // The refusal is reported under the forecast type, not the hourly type.
                listener.onError(weatherRequestType, -101, "");
            }
            return;
        }
        // Sends the same forecast request as getWeatherData; only the freshness window differs.
        requestWeather(context, latitude, longitude);
    }

    /**
     * Reflects only the forecast request, never the hourly one.
     */
    public boolean isLoading() {
        return weatherRequesting;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }
}
