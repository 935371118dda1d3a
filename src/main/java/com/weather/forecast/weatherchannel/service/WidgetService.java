/*
 * Runs a foreground service that keeps home-screen widgets current while widgets are placed, or
 * while WeatherUtils.isServiceRequired or AdConsent.isActive reports true. Code elsewhere enters
 * through the static start, startIfNeeded and startWidgetService. These consult
 * WeatherUtils.checkWidgetsAdded and then either start the service or send a local stop broadcast.
 * Once created, the service posts its ongoing notification and registers three receivers. Time
 * ticks refresh the widgets, or defer the refresh while the screen is off. Screen-on or unlock
 * runs a deferred refresh and may start GetDataNewsService. Local broadcasts stop the service or
 * re-post its notification. onStartCommand repeats the widget check, and the service stops itself
 * when nothing needs it.
 */
package com.weather.forecast.weatherchannel.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.news.GetDataNewsService;

import app.core.LanguageUtils;
import app.core.WeatherUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import consent.AdConsent;

public class WidgetService extends Service {
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set when a time broadcast arrives with the screen off, and cleared once updateAllWidgets has
     * run. Both runtime receivers are delivered on the main thread, so they share this flag
     * without locking.
     */
    private boolean widgetUpdatePending;

    /**
     * Handles the two in-process actions sent by stopWidgetService and refreshNotification. It is
     * registered with LocalBroadcastManager, so broadcasts from other apps never reach it.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("ACTION_STOP_WIDGET_SERVICE")) {
                    shutDown();
                } else if (intent.getAction().equals("REFRESH_NOTIFY")) {
                    // REFRESH_NOTIFY comes from refreshNotification, which startWidgetService
                    // sends when the service is already running.
                    showForegroundNotification();
                }
            }
        }
    };

    // On each time change the widgets are updated right away, or the update is deferred until the screen is back on
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WeatherUtils.isScreenOn(context)) {
                WeatherUtils.updateAllWidgets(context);
                widgetUpdatePending = false;
            } else {
                widgetUpdatePending = true;
            }
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // Screen-on and user-present both count. A deferred refresh runs on whichever
                // arrives first, and the cleared flag keeps the second one from repeating it.
                boolean screenUnlocked = TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)
                        || TextUtils.equals(intent.getAction(), Intent.ACTION_USER_PRESENT);
                if (screenUnlocked && widgetUpdatePending) {
                    WeatherUtils.updateAllWidgets(context);
                    widgetUpdatePending = false;
                }
                // Today's weather news comes with the screen while the feature is active.
                if (screenUnlocked && AdConsent.isActive(context)) {
                    WeatherUtils.startServiceCompat(context, new Intent(context, GetDataNewsService.class));
                }
            }
        }
    };

    public static void start(final Context context) {
        startIfNeeded(context, false);
    }

    /**
     * A null context does nothing. Otherwise the start-or-stop decision is made in
     * handleCheckResult when checkWidgetsAdded calls back.
     */
    public static void startIfNeeded(final Context context, boolean refreshNotification) {
        if (context == null) {
            return;
        }
        WeatherUtils.checkWidgetsAdded(context, result -> handleCheckResult(context, refreshNotification, result));
    }

    private void shutDown() {
        try {
            // Removes the notification before stopping, so the foreground state ends along with
            // the service. Any exception is only logged.
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private static boolean shouldKeepRunning(Context context) {
        return WeatherUtils.isServiceRequired(context) || AdConsent.isActive(context);
    }

    private static void handleCheckResult(Context context, boolean refreshNotification, Boolean result) throws Exception {
        // Widgets or a still-needed service both lead to a start: a false result with AdConsent
        // active still starts it. Only when both checks fail is the stop broadcast sent, and a
        // service that is not running has no receiver for it.
        if (result || shouldKeepRunning(context)) {
            startWidgetService(context, refreshNotification);
            return;
        }
        stopWidgetService(context);
    }

    private void onCheckResult(Boolean result) throws Exception {
        // Uses the same rule as handleCheckResult, but applied inside the running service, so it
        // stops itself directly instead of broadcasting.
        if (!result && !shouldKeepRunning(this)) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * ACTION_TIME_TICK is delivered once a minute and only to receivers registered at runtime, so
     * these refreshes happen only while the service is alive.
     */
    private void registerTimeReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            registerReceiver(timeReceiver, intentFilter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void registerStopReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_STOP_WIDGET_SERVICE");
            intentFilter.addAction("REFRESH_NOTIFY");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stopReceiver, intentFilter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void registerScreenReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, intentFilter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applySavedLanguage(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be assigned before showForegroundNotification, which builds the launch
        // intent and PendingIntent from it on first use.
        context = LanguageUtils.applySavedLanguage(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showForegroundNotification();
        registerTimeReceiver();
        registerScreenReceiver();
        registerStopReceiver();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Each unregister catches its own exception, so one receiver that failed to register does
        // not stop the others from being removed.
        unregisterTimeReceiver();
        unregisterScreenReceiver();
        unregisterStopReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The language context is refreshed on every start. The notification builder is reused
        // once built, so it keeps its first title and text.
        context = LanguageUtils.applySavedLanguage(this);
        showForegroundNotification();
        // Rechecks the widgets on each start. onCheckResult stops the service when none remain and
        // nothing else needs it.
        WeatherUtils.checkWidgetsAdded(context, result -> onCheckResult(result));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showForegroundNotification() {
        String channelId;
        // The builder and channel are created once per service instance. Later calls reuse them
        // and only re-post the notification.
        if (notificationBuilder == null) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "Weather_Widget_Service")
                    .setContentTitle(getString(R.string.lbl_weather_service))
                    .setContentText(getString(R.string.msg_weather_service_running))
                    .setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, WeatherUtils.getPendingIntentFlags()))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.drawable.ic_notification_icon);
            // From Android 12, FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead
            // of letting the system delay it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            }
            notificationBuilder.setGroup("Weather Widget");
            // The channel id set on the builder matches the channel created here. Creating an
            // existing channel again leaves the user's channel settings in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = "Weather_Widget_Service";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Weather Widget Service", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationBuilder.setColorized(true);
                notificationBuilder.setChannelId(channelId);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The notification id is the same on every call, so each call replaces one
                // notification instead of adding another. From Android 10 the data-sync type is
                // passed as well.
                startForeground(111, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(111, notificationBuilder.build());
            }
        } catch (Exception e) {
        }
        // Runs on every post, so each onStartCommand or REFRESH_NOTIFY also starts
        // OngoingNotificationService while that setting is enabled.
        if (WeatherUtils.isOngoingNotificationEnabled(this)) {
            OngoingNotificationService.start(this);
        }
    }

    public static void startWidgetService(Context context, boolean refreshNotification) {
        try {
            // A null context also lands here, but refreshNotification ignores null, so nothing
            // happens. A running instance is only asked to re-post its notification and is never
            // started twice.
            if (context == null || UtilsLib.isServiceRunning(context, WidgetService.class)) {
                if (refreshNotification) {
                    refreshNotification(context);
                    return;
                }
                return;
            }
            Intent service = new Intent(context, WidgetService.class);
            service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WeatherUtils.startServiceCompat(context, service);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Reaches only a service running in this process, because the broadcast is local. stopReceiver
     * handles it through shutDown.
     */
    public static void stopWidgetService(Context context) {
        if (context != null) {
            Intent intent = new Intent("ACTION_STOP_WIDGET_SERVICE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void unregisterTimeReceiver() {
        try {
            unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void unregisterStopReceiver() {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void unregisterScreenReceiver() {
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Takes the same local path as stopWidgetService, but stopReceiver answers it with
     * showForegroundNotification.
     */
    public static void refreshNotification(Context context) {
        if (context != null) {
            Intent intent = new Intent("REFRESH_NOTIFY");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
