/*
 * Robolectric tests for the ongoing notification service and the daily notification worker, run
 * with AppHost.JobQueue as a shadow. setUp marks setup as done and saves Tokyo, then Paris, so
 * Tokyo is the first place; the tests then check notification content against the forecast cached
 * for each place. ageCache rewrites the stored fetch time to force a reload, and startedService
 * turns the app's start requests into service controllers. workState and pendingDaily read
 * WorkManager's unique work, and clock pins Joda time, which tearDown releases. The tests cover
 * content, redraws on each minute tick, 30-minute reloads, the refresh button, a change of first
 * place, switching off, and the daily worker's one-off and periodic scheduling.
 */
package com.weather.forecast.weatherchannel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.core.NotificationScheduler;
import app.core.WeatherUtils;

/** The ongoing and the daily notification (jobs J19, J20). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JobQueue.class)
public class NotificationsTest {
    /**
     * Used both as the saved address name and as the address id under which its forecast is
     * cached.
     */
    private static final String TOKYO = "Tokyo, Japan";
    private static final String PARIS = "Paris, France";
    /**
     * Unique work name of the daily notification worker, used to look up its WorkManager requests.
     */
    private static final String DAILY = "DailyNotificationWork";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read through its shadow to find posted notifications by id: 111 for the ongoing one and 1112
     * for the daily one.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        PreferenceHelper.setSetupDone(app, true);
        Preference.saveAddress(app, AppHost.place(TOKYO, 35.6762, 139.6503));
        Preference.saveAddress(app, AppHost.place(PARIS, 48.8566, 2.3522));
    }

    @After
    public void tearDown() {
        // clock() pins Joda's current time; this lets it run from the system clock again so the
        // next test is not stuck at a fixed moment.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private WeatherEntity cached(String addressId) {
        return ApplicationModules.getInstants().getWeatherData(app, addressId);
    }

    /** Ages the cached forecast of a place past the 30 minutes, as if fetched 31 minutes ago. */
    private void ageCache(String addressId) throws Exception {
        // The cache is a JSON object keyed by address id whose values are themselves JSON strings.
        // That is why the entry is parsed from getString and written back with toString.
        JSONObject all = new JSONObject(SharedPreference.getString(app, "com.weather.forecast.weatherchannelWEATHER_DATA", "{}"));
        JSONObject entry = new JSONObject(all.getString(addressId));
        // 31 × 60 × 1000 = 1,860,000 ms, one minute past the 30-minute age at which a reload is
        // expected.
        all.put(addressId, entry.put("updatedTime", System.currentTimeMillis() - 31 * 60 * 1000L).toString());
        SharedPreference.setString(app, "com.weather.forecast.weatherchannelWEATHER_DATA", all.toString());
    }

    private Intent startedService(Class<?> service) {
        Intent intent;
        // Consumes start requests until one for the given service is found, so any requests before
        // it are lost. It returns null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    private static View shown(Notification notification) {
        // Inflates the notification's RemoteViews into a real view tree with no parent, so texts
        // and visibility can be read.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String iconName(Notification notification) {
        // Resource entry name of the small icon; the ongoing notification's icon name encodes the
        // temperature, such as "f20".
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    private WorkInfo.State workState(String name) throws Exception {
        WorkInfo.State state = null;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            // Takes the first request's state, then lets any unfinished request override it. For
            // example, CANCELLED then ENQUEUED gives ENQUEUED, SUCCEEDED then CANCELLED gives
            // SUCCEEDED, and no requests give null.
            if (state == null || !info.getState().isFinished()) state = info.getState();
        }
        return state;
    }

    /** The daily worker's pending request (null when none): a one-off or the 15-minute poll. */
    private WorkSpec pendingDaily() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(DAILY).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // The work spec is read from WorkManager's own database on a pool thread, and the
                // test blocks on the result.
                return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                        .workSpecDao().getWorkSpec(info.getId().toString())).get();
            }
        }
        return null;
    }

    private static void clock(int hour, int minute) {
        // Today's date at the given hour and minute with zero seconds, held fixed so every Joda
        // "now" in the app sees that moment.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(hour, minute, 0, 0).getMillis());
    }

    @Test
    public void ongoingNotificationShowsTheFirstPlaceAndFollowsTheMinuteTheRefreshButtonAndTheFirstPlace() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        NotificationScheduler.startOngoingNotificationIfEnabled(app);
        AppHost.settle(500);
        // Enabling the notification enqueues the OngoingNotificationWork keep-alive and requests a
        // service start, which the next line replays.
        assertEquals(WorkInfo.State.ENQUEUED, workState("OngoingNotificationWork"));
        ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class,
                startedService(OngoingNotificationService.class)).create().startCommand(0, 1);
        AppHost.settle(3000);

        WeatherEntity tokyo = cached(TOKYO);
        // Celsius is the unit shown until KEY_TEMPERATURE_F is set.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(tokyo.getCurrently().getTemperature()));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        View view = shown(notification);
        assertEquals(TOKYO, text(view, R.id.tv_address_name));
        assertEquals(celsius + "°C", text(view, R.id.tv_temperature));
        assertEquals(WeatherUtils.getSummaryText(tokyo.getCurrently().getSummary(), app), text(view, R.id.tv_weather_summary));
        // The icon name is "f" plus the value, or "ft" plus the magnitude below zero: 20 °C gives
        // "f20" and −3 °C gives "ft3".
        assertEquals(celsius < 0 ? "ft" + -celsius : "f" + celsius, iconName(notification));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_notification).getVisibility());

        // Each minute it is drawn again, here in the unit just chosen.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", app);
        // After the unit switch, a minute tick makes the service redraw the notification.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.settle(100);
        long fahrenheit = Math.round(tokyo.getCurrently().getTemperature());
        notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(fahrenheit + "°F", text(shown(notification), R.id.tv_temperature));
        // The Fahrenheit icon is capped at 99, so 104 °F would give "f99".
        assertEquals("f" + Math.min(99, fahrenheit), iconName(notification));

        // Every 30 minutes it reloads data grown that old; so does its refresh button.
        ageCache(TOKYO);
        // Advancing the main looper by 30 minutes triggers the timed reload. The data counts as
        // fresh if it was fetched within the last minute.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        AppHost.settle(3000);
        assertTrue(System.currentTimeMillis() - cached(TOKYO).getUpdatedTime() < 60000);
        // Offline when the 30 minutes are up, it tries again 30 minutes later.
        ageCache(TOKYO);
        // Offline when the first 30 minutes end, so that reload fails. Back online, the next 30
        // minutes bring a successful reload.
        AppHost.setOnline(false);
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        AppHost.settle(1000);
        AppHost.setOnline(true);
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        AppHost.settle(3000);
        assertTrue(System.currentTimeMillis() - cached(TOKYO).getUpdatedTime() < 60000);
        ageCache(TOKYO);
        while (shadowOf(app).getNextStartedService() != null) ;
        // Clicking the inflated refresh button fires its pending intent, which shows up as a start
        // request for OngoingNotificationService.
        shown(notification).findViewById(R.id.iv_refresh_notification).performClick();
        Intent refresh = startedService(OngoingNotificationService.class);
        assertEquals("REFRESH_ONGOING_NOTIFICATION", refresh.getAction());
        // Delivered to the running service with start id 2, as a repeated start would be.
        service.withIntent(refresh).startCommand(0, 2);
        AppHost.settle(3000);
        assertTrue(System.currentTimeMillis() - cached(TOKYO).getUpdatedTime() < 60000);

        // A new first place.
        Preference.removeDataBase(app, 0);
        OngoingNotificationService.start(app);
        service.withIntent(startedService(OngoingNotificationService.class)).startCommand(0, 3);
        AppHost.settle(3000);
        view = shown(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(PARIS, text(view, R.id.tv_address_name));
        assertEquals(Math.round(cached(PARIS).getCurrently().getTemperature()) + "°F", text(view, R.id.tv_temperature));

        // Switched off: the service stops, the notification goes and so does its keep-alive.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OngoingNotificationService.class);
        // Makes the activity manager report OngoingNotificationService as running before the
        // notification is switched off.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", false, app);
        NotificationScheduler.stopOngoingNotification(app);
        AppHost.settle(500);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service stops itself, notification 111 is gone, and the keep-alive work is
        // CANCELLED.
        assertNull(shadowOf(notifications).getNotification(111));
        assertEquals(WorkInfo.State.CANCELLED, workState("OngoingNotificationWork"));
    }

    @Test
    public void aFailedReloadKeepsTheLastWeather() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        // Built without an intent, so the first start uses a default intent and the service draws
        // from the saved places.
        ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class)
                .create().startCommand(0, 1);
        AppHost.settle(3000);
        String shownTemperature = text(shown(shadowOf(service.get()).getLastForegroundNotification()), R.id.tv_temperature);
        ageCache(TOKYO);
        // Binds a free port and closes it at once, so requests to that address are refused and the
        // reload fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weather.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // A second start with start id 2, once the data is older than 30 minutes, attempts the
        // failing reload.
        service.startCommand(0, 2);
        AppHost.settle(3000);
        View view = shown(shadowOf(service.get()).getLastForegroundNotification());
        // After the failure, the last temperature and place stay on screen, the refresh button
        // stays visible, and the service keeps running.
        assertEquals(shownTemperature, text(view, R.id.tv_temperature));
        assertEquals(TOKYO, text(view, R.id.tv_address_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_notification).getVisibility());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theDailyWorkerPostsTheDaysForecastAtEachSlotAndCarriesOn() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        // The three daily slots, at 8:00, 12:00 and 18:00.
        for (int slot : new int[]{8, 12, 18}) {
            // Ten minutes before the slot the poll becomes a one-off that lands on it.
            clock(slot - 1, 50);
            NotificationScheduler.rescheduleDailyNotifications(app);
            WorkSpec pending = pendingDaily();
            assertFalse(pending.isPeriodic());
            assertEquals(TimeUnit.MINUTES.toMillis(10), pending.initialDelay);

            // At the slot itself, the cleared manager makes sure any notification found was posted
            // by this run.
            clock(slot, 0);
            notifications.cancelAll();
            AppHost.runWork(DAILY);
            AppHost.runJobs();
            Notification notification = shadowOf(notifications).getNotification(1112);
            assertNotNull("slot " + slot, notification);
            DataDay today = cached(TOKYO).getDaily().getData().get(0);
            assertEquals(app.getString(R.string.msg_daily_forecast_today, TOKYO),
                    notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The text is built from the day's summary, then its maximum and minimum in °C, the
            // default unit in this test.
            assertEquals(app.getString(R.string.msg_daily_forecast_text, WeatherUtils.getSummaryText(today.getSummary(), app),
                            Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°C",
                            Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "°C"),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Then back to polling every 15 minutes, the first poll a quarter hour on.
            pending = pendingDaily();
            // After posting, the worker re-enqueues itself as a periodic poll whose first run is
            // 15 minutes away.
            assertTrue(pending.isPeriodic());
            assertEquals(TimeUnit.MINUTES.toMillis(15), pending.initialDelay);
        }
    }

    @Test
    public void aOneOffRunThatComesLatePostsAndKeepsTheChain() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        // A minute late, then five minutes late.
        for (int late : new int[]{1, 5}) {
            // The one-off is scheduled at 11:50 for 12:00 but runs at 12:01, then at 12:05. Both
            // still post notification 1112 and leave a periodic poll behind.
            clock(11, 50);
            NotificationScheduler.rescheduleDailyNotifications(app);
            clock(12, late);
            notifications.cancelAll();
            AppHost.runWork(DAILY);
            AppHost.runJobs();
            assertNotNull("late " + late, shadowOf(notifications).getNotification(1112));
            assertTrue("late " + late, pendingDaily().isPeriodic());
        }
    }

    @Test
    public void theSwitchedOffDailyWorkerCancelsItself() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        // At 10:00 no slot is near, so a request is scheduled and then the setting is turned off
        // before it runs.
        clock(10, 0);
        NotificationScheduler.rescheduleDailyNotifications(app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", app);
        AppHost.runWork(DAILY);
        // The worker, finding the setting off, leaves nothing enqueued, cancels its unique work
        // and posts nothing.
        assertNull(pendingDaily());
        assertEquals(WorkInfo.State.CANCELLED, workState(DAILY));
        assertNull(shadowOf(notifications).getNotification(1112));
    }

    @Test
    public void turningTheDailyNotificationOnInTheLockScreenSettingsSchedulesIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The lock screen is started directly, without the main-screen toggle. Its overlay is
        // taken as the first window view.
        ServiceController<LockScreenService> lock = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        AppHost.settle(300);
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(lock.get().getSystemService(WindowManager.class))).getViews().get(0);
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.tg_notifi_screen_menu).performClick();
        settings.findViewById(R.id.tvDoneLock).performClick();
        AppHost.settle(300);
        assertTrue(WeatherUtils.isDailyNotificationEnabled(app));
        // Saving the dialog with the notification switch on leaves a pending daily request.
        assertNotNull(pendingDaily());
    }
}
