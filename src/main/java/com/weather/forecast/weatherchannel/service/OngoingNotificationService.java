/*
 * A foreground service keeps an ongoing notification that shows the temperature, summary and icon
 * for the first saved address. onCreate and onStartCommand put up a placeholder foreground
 * notification and register the time-tick and local-broadcast receivers, and then call
 * refreshWeather. refreshWeather loads the address and its cached weather on an io thread, uses
 * the cache if it is under 30 minutes old and otherwise requests fresh data, which onResult
 * parses, saves and draws. The shared refreshing flag switches updateNotification between the
 * refresh button and its animation, and a Handler runs refreshRunnable again every 30 minutes.
 * Other code starts the service with the static start, and redraws or stops it through local
 * broadcasts.
 */
package com.weather.forecast.weatherchannel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.Currently;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;

import app.presenter.WeatherDataLoader;
import app.presenter.RequestCallback;
import app.presenter.RequestType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.core.WeatherUtils;
import app.core.LanguageUtils;

public class OngoingNotificationService extends Service implements Response.ErrorListener, RequestCallback {

    /**
     * Holds the coordinates of the latest request as "lat-lng", for example 10.5 and 106.7 give
     * "10.5-106.7"; onResult drops any response whose tag differs.
     */
    private String requestTag = "";
    private Context appContext;
    /**
     * Holds the last weather shown; it stays null until the first load, and onStartCommand checks
     * that to choose between a redraw and the placeholder.
     */
    private WeatherEntity currentWeather;
    /**
     * Set by loadWeatherData and written into the address text view on every redraw.
     */
    private String formattedAddress;
    /**
     * refreshWeather clears this and loadWeatherData sets it again, and onResult saves fresh data
     * only while it is non-null.
     */
    private Address address = new Address();
    /**
     * Holds every subscription this service makes, so that onDestroy can clear them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the latest address-and-cache load, so that a new refreshWeather can dispose of one
     * that is still running.
     */
    Disposable disposable;
    private Handler handler = new Handler();
    /**
     * Stays true from refreshWeather until the cache path, a result or an error ends the refresh;
     * updateNotification reads it to show the animation.
     */
    private boolean refreshing = false;
    /**
     * Registered with the system rather than locally, so that each minute tick or clock change
     * redraws the notification.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OngoingNotificationService.this.updateNotification();
        }
    };
    /**
     * Runs 30 minutes after each refreshWeather. It is skipped when the ongoing setting is off;
     * when offline it is put off another 30 minutes.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (WeatherUtils.isNetworkConnected(appContext) && WeatherUtils.isOngoingNotificationEnabled(appContext)) {
                OngoingNotificationService.this.refreshWeather();
            } else if (WeatherUtils.isOngoingNotificationEnabled(appContext)) {
                scheduleRefresh();
            }
        }
    };
    /**
     * Listens only to local broadcasts: a stop request ends the service and a refresh request
     * redraws without fetching.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("ACTION_STOP_ONGOING_NOTIFICATION_SERVICE")) {
                    OngoingNotificationService.this.stopService();
                } else if (intent.getAction().equals("ACTION_REFRESH_ONGOING_NOTIFICATION")) {
                    OngoingNotificationService.this.updateNotification();
                }
            }
        }
    };

    /**
     * Sends a redraw request only; it does not fetch new data.
     */
    public static void sendRefresh(Context context) {
        if (context != null) {
            Intent intent = new Intent("ACTION_REFRESH_ONGOING_NOTIFICATION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Any registration failure is ignored, and onDestroy likewise ignores a failed unregister.
     */
    private void registerTimeReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            registerReceiver(timeTickReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private void registerActionReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_STOP_ONGOING_NOTIFICATION_SERVICE");
            filter.addAction("ACTION_REFRESH_ONGOING_NOTIFICATION");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, filter);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Posts a placeholder under id 111, the same id updateNotification uses, so that later redraws
     * replace it in place. Below Android O it returns without going to the foreground.
     */
    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

            final String channelId = "Weather On-going Notification Channel_ID";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.lbl_ongoing_notification));
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_notification_icon);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            }

            ensureNotificationChannel(appContext, builder);

            // From Android Q on, the data-sync foreground type is passed with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Notification notification = builder.build();
                startForeground(111, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(111, builder.build());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



    /**
     * Starts nothing while the ongoing-notification setting is off.
     */
    public static void start(Context context) {
        if (context != null && WeatherUtils.isOngoingNotificationEnabled(context)) {
            Intent intent = new Intent(context, OngoingNotificationService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            WeatherUtils.startServiceCompat(context, intent);
        }
    }


    /**
     * Works through the local broadcast, so it reaches only an instance that has already
     * registered refreshReceiver.
     */
    public static void stop(Context context) {
        if (context != null) {
            Intent intent = new Intent("ACTION_STOP_ONGOING_NOTIFICATION_SERVICE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void unregisterActionReceiver() {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(refreshReceiver);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    private String formatCoordinates(double lat, double lng) {
        return String.format("%s-%s", lat, lng);
    }

    /**
     * Reads the coordinates and posts the request to the handler. If the address has no geometry
     * or location, the exception stops the whole service.
     */
    private void fetchLocation(Address address) {
        try {
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();
            handler.post(() -> fetchWeather(lat, lng));
        } catch (Exception e) {
            DebugLog.loge(e);
            stopService();
        }
    }

    /**
     * Tags the request with the coordinates before sending, so that onResult can match the
     * response to this call.
     */
    private void fetchWeather(double lat, double lng) {
        requestTag = formatCoordinates(lat, lng);
        DebugLog.loge("Get weather data with tag: " + requestTag);
        WeatherDataLoader request = new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, this);
        request.setLocationKey(requestTag);
        request.getWeatherData(LanguageUtils.applySavedLanguage(this.appContext), lat, lng, -1L);
    }

    /**
     * Both error paths end the refresh the same way: they clear the flag and redraw with whatever
     * data is held.
     */
    private void endRefreshOnRequestError() {
        refreshing = false;
        updateNotification();
    }

    private void endRefreshOnVolleyError() {
        refreshing = false;
        updateNotification();
    }

    /**
     * Runs on the io thread. With no saved addresses it emits null, which RxJava 2 turns into a
     * failed Single, so the chain reaches onError and stops the service.
     */
    private void loadSavedAddress(SingleEmitter<Address> emitter) throws Exception {
        List<Address> addresses = ApplicationModules.getAddressList(appContext);
        Address firstAddress = addresses.isEmpty() ? null : addresses.get(0);
        emitter.onSuccess(firstAddress);
    }

    /**
     * Runs on the io thread and also sets the address fields used by later steps. It returns an
     * empty WeatherEntity when the address has no coordinates or nothing is cached, so the chain
     * never carries null.
     */
    private WeatherEntity loadWeatherData(Address address) throws Exception {
        this.address = address;
        this.formattedAddress = address.getFormatted_address();
        WeatherEntity weatherEntity = null;
        if (this.address.getGeometry() != null && this.address.getGeometry().getLocation() != null) {
            weatherEntity = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(this.address));
        }
        return weatherEntity == null ? new WeatherEntity() : weatherEntity;
    }


    /**
     * Schedules the next run before anything else, so the 30-minute cycle goes on whichever way
     * this refresh ends.
     */
    public void refreshWeather() {
        scheduleRefresh();
        // Clears the address so that a response arriving during the load is not saved under the
        // previous address.
        address = null;
        refreshing = true;
        if(disposable!=null){
            disposable.dispose();
        }
        Single.create(this::loadSavedAddress)
                .map(this::loadWeatherData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<WeatherEntity>() {

                    @Override
                    public void onSuccess(WeatherEntity weatherEntity) {
                        currentWeather = weatherEntity;
                        updateNotification();

                        // Compares the age of the cached data with 30 minutes. For example, data
                        // written 10 minutes ago gives 600000, which is under 1800000, so the
                        // cache is kept and the refresh ends 1.5 seconds later.
                        long lastUpdateTime = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                        //App cache weather update time is 30 minutes
                        long requestTimeInterval = 1800000;//30 minutes = 30 * 60 * 1000 = 1800000
                        if (lastUpdateTime < requestTimeInterval) {
                            DebugLog.logd("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                            handler.postDelayed(this::endRefreshWithCachedData, 1500);
                        } else {
                            // Uses the address that loadWeatherData has just stored on the
                            // service.
                            fetchLocation(OngoingNotificationService.this.address);
                        }
                    }

                    private void endRefreshWithCachedData() {
                        refreshing = false;
                        updateNotification();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        disposables.add(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.loge(e);
                        refreshing = false;
                        updateNotification();
                        stopService();
                    }

                });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the saved language to the base context, so that strings read through the service
        // use it.
        super.attachBaseContext(LanguageUtils.applySavedLanguage(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps a language-applied context for reading settings and strings in the other methods.
        appContext = LanguageUtils.applySavedLanguage(this);

        // Goes to the foreground at once with the placeholder, before any weather is loaded.
        startForegroundNotification();

        registerTimeReceiver();
        registerActionReceiver();
    }

    /**
     * Creates the silent channel only if it does not exist yet. The builder's channel id is set
     * only on the call that creates the channel.
     */
    public static void ensureNotificationChannel(Context context, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "Weather On-going Notification Channel_ID";
            if (NotificationManagerCompat.from(context).getNotificationChannel(CHANNEL_ID) == null) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Weather On-going Notification Channel_Name",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setShowBadge(false);
                if (builder != null)
                    builder.setChannelId(CHANNEL_ID);
                if (manager != null)
                    manager.createNotificationChannel(channel);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tells the widget side that the notification state has changed, before this service tears
        // down its own state.
        WidgetService.refreshNotification(getApplicationContext());

        unregisterActionReceiver();
        if (handler != null) {
            // Removes the pending 30-minute run so that refreshWeather is not called on a
            // destroyed service.
            handler.removeCallbacks(refreshRunnable);
        }
        NotificationManagerCompat.from(appContext).cancel(111);
        disposables.clear();
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (Exception ignored) {
        }
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Ends the refresh after a delay of one second instead of at once.
        handler.postDelayed(this::endRefreshOnVolleyError, 1000);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        handler.postDelayed(this::endRefreshOnRequestError, 1000);
    }

    /**
     * Runs on every start, including taps on the notification's refresh button, whose
     * PendingIntent targets this service. The action is not checked, so each start triggers a
     * refresh.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = LanguageUtils.applySavedLanguage(this);

        if (WeatherUtils.isOngoingNotificationEnabled(appContext)) {
            if (currentWeather != null) {
                updateNotification();
            } else {
                startForegroundNotification();
            }
            refreshWeather();
        } else {
            // Calls startForeground even when the setting is off, because a service launched
            // through startForegroundService has to do so before it stops.
            startForegroundNotification();
            stopService();
        }
        // Returns START_STICKY, so the system may recreate the service after killing it.
        return START_STICKY;
    }

    /**
     * Removes any pending run first, so that at most one delayed refresh is queued on the handler.
     */
    private void scheduleRefresh() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 30 * 60 * 1000); // 30 minute
    }

    private void stopService() {
        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the refreshing flag for every response, but only a NOTIFI_TEMP_WEATHER response with
     * the current tag is parsed, saved and drawn.
     */
    @Override
    public void onResult(RequestType type, String response, String tag) {
        refreshing = false;
        if (type.equals(RequestType.NOTIFI_TEMP_WEATHER) && TextUtils.equals(requestTag, tag)) {
            Single.create((SingleEmitter<WeatherEntity> e) -> {
                WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);
                if (entity != null) {
                    entity.setUpdatedTime(System.currentTimeMillis());
                    // Saves to the database only when the address is known, while the entity is
                    // still shown either way.
                    if (OngoingNotificationService.this.address != null) {
                        entity.setAddressFormatted(OngoingNotificationService.this.address.getFormatted_address());
                        ApplicationModules.getInstants().saveWeatherData(OngoingNotificationService.this.appContext, ApplicationModules.getAddressId(OngoingNotificationService.this.address), entity);
                    }
                }
                // A null entity fails the Single in RxJava 2, so it is only logged and the old
                // data stays on screen.
                if (!e.isDisposed()) e.onSuccess(entity);
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<WeatherEntity>() {
                        @Override
                        public void onSuccess(WeatherEntity data) {
                            OngoingNotificationService.this.currentWeather = data;
                            OngoingNotificationService.this.updateNotification();
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.loge(e);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }
                    });
        }
    }

    public void updateNotification() {
        try {
            // When the setting has been switched off, the next redraw (a minute tick, for example)
            // removes the notification and stops the service.
            if (!WeatherUtils.isOngoingNotificationEnabled(this)) {
                NotificationManagerCompat.from(this).cancel(111);
                stopService();
                return;
            }

            Context context = LanguageUtils.applySavedLanguage(this);
            final String CHANNEL_ID = "Weather On-going Notification Channel_ID";
            // This builder will be used to build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
            // Both names point to one RemoteViews object, so every change below goes into both the
            // collapsed and the expanded layout.
            RemoteViews largeView = smallView;

            largeView.setTextViewText(R.id.tv_address_name, formattedAddress);

            if (currentWeather != null && currentWeather.getCurrently() != null) {
                Currently currently = currentWeather.getCurrently();
                String temp;
                int outTemp;
                // The temperature is stored in Fahrenheit and is converted only for Celsius
                // display.
                if (WeatherUtils.isFahrenheit(context)) {
                    outTemp = (int) Math.round(currently.getTemperature());
                    temp = outTemp + "°F";
                } else {
                    outTemp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                    temp = outTemp + "°C";
                }

                String drawableName;
                // Builds the name of the status-bar icon from the rounded degree value, clamped to
                // between -130 and 99. For example, -5 gives "ft5", 0 gives "f0" and 120 gives
                // "f99".
                if (outTemp <= -1) { //< 0
                    if (outTemp <= -130) {
                        outTemp = -130;
                    }
                    drawableName = "ft" + Math.abs(outTemp);
                } else {
                    if (outTemp > 99) {
                        outTemp = 99;
                    }
                    drawableName = "f" + outTemp;
                }

                DebugLog.logd("drawableName: " + drawableName);
                int notifIcon = getResources().getIdentifier(drawableName, "drawable", "com.weather.forecast.weatherchannel");
                // If no drawable has that name, the method returns without posting the
                // notification.
                if (notifIcon == 0) return;

                int iconRes = WeatherUtils.getWeatherIcon(currently.getSummary(), currently.getIcon(), false);

                largeView.setTextViewText(R.id.tv_temperature, temp);
                largeView.setTextViewText(R.id.tv_weather_summary, WeatherUtils.getSummaryText(currently.getSummary(), context));
                largeView.setImageViewResource(R.id.iv_large_weather, iconRes);
                builder.setSmallIcon(notifIcon);
            } else {
                largeView.setTextViewText(R.id.tv_temperature, "--");
                largeView.setTextViewText(R.id.tv_weather_summary, "--");
                largeView.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
                builder.setSmallIcon(R.drawable.ic_notification_icon);
            }

            // Set the launch activity
            Intent activityIntent = new Intent(this, SettingActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A tap on the notification body opens SettingActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 134217728,
                    activityIntent, WeatherUtils.getPendingIntentFlags());
            builder.setContentIntent(contentIntent);

            // The refresh button restarts this service, which reaches onStartCommand and runs
            // refreshWeather again.
            Intent refreshClick = new Intent(this, OngoingNotificationService.class);
            refreshClick.setAction("REFRESH_ONGOING_NOTIFICATION");
            PendingIntent refreshIntent = PendingIntent.getService(this, 134217728, refreshClick, WeatherUtils.getPendingIntentFlags());

            //Click refresh button
            smallView.setOnClickPendingIntent(R.id.iv_refresh_notification, refreshIntent);
            builder.setCustomContentView(smallView);
            builder.setCustomBigContentView(largeView);

            builder.setOngoing(true);
            builder.setGroup("com.weather.forecast.weatherchannel.OngoingNotification");
            builder.setColor(Color.parseColor("#607D8B"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            }
            // While refreshing, the static refresh button is swapped for its animation.
            if (refreshing) {
                largeView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
                largeView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
            } else {
                largeView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
                largeView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
            }
            // Actually build the notification now.
            Notification notification = builder.build();

            // Makes sure the channel exists before the notification is posted.
            ensureNotificationChannel(appContext, builder);

            // Calls startForeground again with id 111, which replaces the notification currently
            // shown.
            startForeground(111, notification);
        } catch (Exception e) {
            DebugLog.loge(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
