/*
 * Runs as queued background work: onHandleWork reads the first saved address and its cached
 * weather, fetches again when that is stale and the network is up, saves any fresh result, then
 * posts one notification built from the first daily entry. The request is posted to the main
 * thread through mainHandler while the worker thread blocks on requestLatch until onResult or
 * onError counts it down or the wait times out. The fields response and requestLatch are shared
 * between those two threads. showNotification creates the channel on Android O and later before
 * notifying.
 */
package com.weather.forecast.weatherchannel.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.LanguageUtils;
import app.core.WeatherUtils;
import app.presenter.RequestCallback;
import app.presenter.RequestType;
import app.presenter.WeatherDataLoader;

/**
 * Posts the day's forecast notification for the first location, whichever slot fired (the intent's
 * HOUR_OF_DAY: 8, 12 or 18). Cached weather older than 30 minutes is fetched again first when the
 * network is up.
 */
public class DailyNotificationService extends JobIntentService implements RequestCallback {

    /**
     * JobIntentService needs the same job id for every enqueue of this class.
     */
    private static final int JOB_ID = 1106;
    /**
     * A fixed id, so each post replaces the previous one; it is also the PendingIntent request
     * code.
     */
    private static final int NOTIFICATION_ID = 1112;
    /**
     * On Android O and later, changing this string makes a new channel, and settings made for the
     * old channel are not carried over.
     */
    private static final String CHANNEL_ID = "Weather Daily Notification Channel_ID";

    /**
     * Tied to the main looper, so requestWeather can start the loader on the main thread while
     * onHandleWork runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A new latch is made for each request; onResult and onError count it down to release the
     * waiting worker.
     */
    private CountDownLatch requestLatch;
    private String response;

    /**
     * Queues the intent; JobIntentService then calls onHandleWork on a background thread.
     */
    public static void start(Context context, Intent intent) {
        enqueueWork(context, DailyNotificationService.class, JOB_ID, intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the getString calls in showNotification give text in the saved
        // app language.
        super.attachBaseContext(LanguageUtils.applySavedLanguage(base));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Only the first saved address is used; an empty list ends the work with no
            // notification.
            List<Address> addresses = ApplicationModules.getAddressList(this);
            Address address = addresses.isEmpty() ? null : addresses.get(0);
            // requestWeather reads these coordinates, so an address without them is skipped.
            if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                return;
            }
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(this, addressId);
            // For example, data updated 30 minutes ago gives a difference of exactly 1800000 and
            // counts as stale because the test is >=. Missing data is stale too.
            boolean stale = weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L;
            // When offline, the stale cache is still used for the notification if there is one.
            if (stale && WeatherUtils.isNetworkConnected(this)) {
                WeatherEntity fresh = WeatherUtils.parseWeatherEntity(requestWeather(address));
                // A null result from a timeout, an error or a failed parse keeps the cached
                // weather.
                if (fresh != null) {
                    // The timestamp lets the next run measure staleness from this fetch.
                    fresh.setUpdatedTime(System.currentTimeMillis());
                    fresh.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, addressId, fresh);
                    weather = fresh;
                }
            }
            // showNotification reads the first daily entry, so an empty daily list posts nothing.
            if (weather != null && weather.getDaily() != null && !weather.getDaily().getData().isEmpty()) {
                showNotification(address, weather);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is logged, and the job ends without a
            // notification.
            DebugLog.loge(e);
        }
    }

    /**
     * Runs the forecast request on the main thread, where WeatherDataLoader expects to live, and
     * waits up to 30 seconds for its answer. Returns null when none came.
     */
    private String requestWeather(Address address) throws InterruptedException {
        // Cleared so this call returns null unless onResult sets it.
        response = null;
        requestLatch = new CountDownLatch(1);
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        mainHandler.post(() -> new WeatherDataLoader(RequestType.WEATHER_REQUEST, this)
                .getWeatherData(LanguageUtils.applySavedLanguage(this), lat, lng, -1L));
        // The return value of await is ignored: after 30 s, response is simply still null.
        requestLatch.await(30, TimeUnit.SECONDS);
        return response;
    }

    @Override
    public void onResult(RequestType requestType, String response, String extra) {
        // Written before countDown, so the worker sees the value once await returns.
        this.response = response;
        requestLatch.countDown();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Releases the worker at once instead of letting it wait the full 30 s; response stays
        // null.
        requestLatch.countDown();
    }

    private void showNotification(Address address, WeatherEntity weather) {
        DataDay day = weather.getDaily().getData().get(0);

        String title = getString(R.string.msg_daily_forecast_today, address.getFormatted_address());
        String text = getString(R.string.msg_daily_forecast_text,
                WeatherUtils.getSummaryText(day.getSummary(), this),
                formatTemperature(day.getTemperatureMax()), formatTemperature(day.getTemperatureMin()));

        Intent activityIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, activityIntent,
                WeatherUtils.getPendingIntentFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Channels exist only from API 26. Creating one that already exists again keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.lbl_daily_notification), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Forecast values are in °F; shown in the user's unit, e.g. 71.6 gives "72°F" or "22°C".
     */
    private String formatTemperature(double fahrenheit) {
        if (WeatherUtils.isFahrenheit(this)) {
            // Math.round rounds halves up, so 72.5 gives "73°F".
            return Math.round(fahrenheit) + "°F";
        }
        return Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit)) + "°C";
    }
}
