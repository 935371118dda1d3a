/*
 * Robolectric tests that walk the app through its setup screen, switch the lock-screen weather on
 * from the main screen, then broadcast screen off and on and inspect the overlay view that
 * LockScreenService adds to the window manager. lockScreenOn must run before screenOffAndOn,
 * because the start requests that screenOffAndOn replays only appear once the lock preference is
 * on. screenOffAndOn keeps the service controller in the lockScreen field, which later assertions
 * read and which the second test resets to null to detect whether another start was requested.
 * overlay() looks the view up by its pager id on every call, so it returns null once the overlay
 * is removed. The tests compare the banner and details pages with the cached forecast, drive the
 * unlock slider, and use the settings dialog.
 */
package com.weather.forecast.weatherchannel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.weather.Currently;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.core.WeatherUtils;

/** Lock-screen weather (job J21): screen off and on shows it over the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * The Robolectric application that every broadcast, start request and preference in the test
     * goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first start request for LockScreenService arrives. After that one controller
     * is reused for every later start, so each startCommand reaches the same service instance.
     */
    private ServiceController<LockScreenService> lockScreen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Grants the overlay permission so the service is able to add its window over the lock
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Setup done, then the lock row on the main screen switches the lock screen on. */
    private MainActivity lockScreenOn() throws Exception {
        Activity setup = AppHost.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class), 2000);
        AppHost.tap(setup, "tvDone");
        // Expects tapping Done on the setup screen to lead to MainActivity; if another activity
        // follows, the cast fails.
        MainActivity main = (MainActivity) AppHost.follow(4000);
        AppHost.tap(main, "ll_lock_home");
        // Guards the precondition for the other helpers: screenOffAndOn only finds a
        // LockScreenService start request while this preference is on.
        assertTrue(PreferenceHelper.isLockScreenEnable(app));
        return main;
    }

    /** Sends screen off and on; starts LockScreenService (once, as Android does) for each start the app asks for. */
    private void screenOffAndOn() throws Exception {
        // Off then on, in that order, as a device sends them when it is locked and woken.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.settle(100);
        Intent started;
        // Drains every pending start request. Requests for other services are skipped, so only
        // LockScreenService starts are replayed.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!started.getComponent().getClassName().equals(LockScreenService.class.getName())) continue;
            // The service is created only on the first request. Later requests reuse the same
            // controller and only deliver onStartCommand again.
            if (lockScreen == null) lockScreen = Robolectric.buildService(LockScreenService.class, started).create();
            // Flags 0 and start id 1, passed with the intent that the app actually sent.
            lockScreen.withIntent(started).startCommand(0, 1);
        }
        AppHost.settle(500);
    }

    private View overlay() {
        // Collects every view currently added through the shadowed window manager. The overlay is
        // the one holding the lock-screen pager, and the stream yields null when no such view
        // remains.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.stream().filter(v -> v.findViewById(R.id.pager_lock_screen) != null).findFirst().orElse(null);
    }

    private static String text(View root, int id) {
        // Assumes the id names a TextView in the overlay; a missing id throws a
        // NullPointerException rather than failing an assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // Builds a single-pointer event at horizontal position x, vertically centred on the view,
        // with the same uptime used for both down time and event time. Metastate 0 means no
        // modifier keys are held.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    @Test
    public void screenOffAndOnShowsTheWeatherOverTheLockScreenAndSlidingUnlocks() throws Exception {
        lockScreenOn();
        // Chosen before the screen events so the service draws the details page in inHg, which the
        // suffix check further down confirms.
        SharedPreference.setString(app, "PRESSURE_UNIT", Pressure.inHg.toString());
        screenOffAndOn();
        View overlay = overlay();
        // The overlay is expected to show the first saved address, and its cached forecast is what
        // the drawn values are compared with.
        Address first = ApplicationModules.getAddressList(app).get(0);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, ApplicationModules.getAddressId(first));
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);

        // The banner page, in Celsius.
        assertEquals(first.getFormatted_address(), text(overlay, R.id.tv_address_lock));
        // The drawn temperature is parsed as a number and compared with the rounded Celsius value,
        // so a converted 21.6 must appear as 22.
        assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature())),
                Long.parseLong(text(overlay, R.id.tv_temperature_lock)));
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))), text(overlay, R.id.tv_temperature_min_lock));
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))), text(overlay, R.id.tv_temperature_max_lock));
        assertEquals(WeatherUtils.formatWindSpeed(app, now.getWindSpeed()), text(overlay, R.id.tv_wind_speed));
        // The clock text depends on the current time, so the test only checks that it is not
        // empty.
        assertFalse(text(overlay, R.id.tv_time_hour_lock).isEmpty());
        // The details page: dew point in Celsius, pressure in the chosen unit.
        assertEquals(first.getFormatted_address(), text(overlay, R.id.tv_name_lock));
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(now.getDewPoint()))), text(overlay, R.id.tvDewPoint));
        assertEquals(WeatherUtils.formatPressure(app, now.getPressure()), text(overlay, R.id.tvPressure));
        assertTrue(text(overlay, R.id.tvPressure).endsWith(app.getString(R.string.unit_inHg)));

        // A drag the pager cancels half way puts the thumb back.
        View bar = overlay.findViewById(R.id.iv_unlock);
        // The thumb's left margin in its RelativeLayout parent is what tracks the drag.
        View thumb = bar.findViewById(R.id.img_thumb);
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        // After a move to half the bar's width, the thumb has left its start position.
        assertTrue(((RelativeLayout.LayoutParams) thumb.getLayoutParams()).leftMargin > 0);
        touch(bar, MotionEvent.ACTION_CANCEL, bar.getWidth() / 2f);
        AppHost.settle(500);
        // A cancel, as the pager sends when it takes over the gesture, must reset the margin to 0,
        // and the overlay stays attached.
        assertEquals(0, ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).leftMargin);
        assertTrue(overlay.isAttachedToWindow());

        // Sliding to the end unlocks: the overlay goes and the service stops.
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        // Down near the start, a move to the bar's full width, then up: this completes the slide.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        assertNull(overlay());
        // Unlocking both removes the overlay and makes the service call stopSelf.
        assertTrue(shadowOf(lockScreen.get()).isStoppedBySelf());
    }

    @Test
    public void theSettingsDialogSavesTheTogglesAndSwitchingOffShowsNothingMore() throws Exception {
        lockScreenOn();
        screenOffAndOn();
        View overlay = overlay();
        // The settings button on the overlay opens a dialog, which the test picks up as
        // Robolectric's latest dialog.
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.tg_notifi_screen_menu).performClick();
        settings.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(settings.isShowing());
        // Toggling the notification switch and pressing Done turns the daily notification on. The
        // same step also sends the unlock broadcast action, yet the overlay stays attached.
        assertTrue(WeatherUtils.isDailyNotificationEnabled(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.weather.forecast.weatherchannel.weather.unlock".equals(i.getAction())));
        assertTrue(overlay.isAttachedToWindow());

        // Switching the lock screen off in the dialog unlocks, and the screen coming on shows nothing more.
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        settings = ShadowDialog.getLatestDialog();
        // Second visit to the dialog: the lock-screen switch is flipped off.
        settings.findViewById(R.id.tg_lock_screen_menu).performClick();
        settings.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(PreferenceHelper.isLockScreenEnable(app));
        // Turning the lock screen off also removes the overlay at once.
        assertNull(overlay());
        // Reset so that screenOffAndOn can only create a new controller if the app asks for
        // another LockScreenService start.
        lockScreen = null;
        screenOffAndOn();
        // Still null, so no start was requested once the preference was off.
        assertNull(lockScreen);
        assertNull(overlay());
    }
}
