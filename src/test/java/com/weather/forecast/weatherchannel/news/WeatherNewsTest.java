/*
 * Checks the daily news dialog that GetDataNewsService shows over other apps when the screen comes
 * on, by driving the app under Robolectric. Each test seeds preferences and the overlay permission
 * and then broadcasts screen-on. It collects the service the app asked Android to start and runs
 * that service by hand, because Robolectric records start requests rather than running them. The
 * first test follows the dialog's contents and buttons across a first showing and several later
 * runs. The second test covers what keeps the news away: no location, no overlay permission, and
 * the feature switched off.
 */
package com.weather.forecast.weatherchannel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.WidgetService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.core.WeatherUtils;
import consent.AdConsent;
import events.AddressChangeEvent;

/** Today's weather news over other apps (job J22). */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    /**
     * The Robolectric application used by every helper; its shadow holds the queues of started
     * services and activities that runStarted and startedActivity read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stands in for the main screen's subscriber to the drawer request. */
    public static class NavMenuRequests {
        /**
         * Kept per instance, so each new instance starts at zero; the first test expects exactly
         * one request from one link tap.
         */
        int count;

        @Subscribe
        public void onEvent(AddressChangeEvent event) {
            // Only OPEN_NAV_MENU counts, and any other AddressChangeEvent posted while this is
            // registered is ignored.
            if (event == AddressChangeEvent.OPEN_NAV_MENU) count++;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    /** Creates the service the app asked Android to start and runs its start command; null if none. */
    private <T extends Service> T runStarted(Class<T> type) {
        Intent intent;
        T service = null;
        // Drains the whole started-service queue even after a match, so a later call only sees
        // starts made after this one. Only the first intent naming the type is built, and later
        // duplicates are dropped. Example: with the queue [WidgetService, GetDataNewsService] and
        // the type GetDataNewsService, the second entry is built and the queue ends empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null && intent.getComponent().getClassName().equals(type.getName())) {
                // startCommand(0, 1) passes no flags and start id 1; get() returns the instance,
                // so callers can check isStoppedBySelf on it.
                service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        return service;
    }

    private GetDataNewsService screenOn() throws Exception {
        // The app is expected to react to screen-on by asking for the news service; the short
        // settle comes before the queue is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.settle(100);
        // Null when the app asked for no news service, which the tests use to assert that no news
        // comes.
        GetDataNewsService news = runStarted(GetDataNewsService.class);
        // Callers read ShadowDialog.getLatestDialog right after this, so the longer wait must
        // cover the service's work up to showing its dialog.
        AppHost.settle(3000);
        return news;
    }

    /** The news service run again, as Android does on a later start. */
    private Dialog newsAgain() throws Exception {
        // Built without an intent and without the screen-on step, so the once-a-day limit met in
        // screenOn does not stop it; this is how the test reaches the later-run layout.
        Robolectric.buildService(GetDataNewsService.class).create().startCommand(0, 1);
        AppHost.settle(1000);
        // Returns the last dialog shown by anything, so a run that shows none leaves the caller
        // holding the previous dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Throws ClassCastException or NullPointerException if the id is not a TextView in the
        // dialog's layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void back(Dialog dialog) {
        // A down event followed by an up event makes one full press; the test expects one press to
        // only warn and a second press to close.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String startedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Pops the next started activity, so each call consumes one entry; null means nothing was
        // started since the last read.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theScreenComingOnShowsTodaysNewsWithTheServersWeatherAndItsButtonsWork() throws Exception {
        // The app starts with a saved place, the feature on (first run) and overlays allowed.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Address tokyo = new Address("Tokyo, Japan", false);
        tokyo.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
        Preference.saveAddress(app, tokyo);
        ShadowSettings.setCanDrawOverlays(true);
        // onCreate is called by hand after the seeding, so the app starts with these preferences;
        // it is expected to start WidgetService.
        app.onCreate();
        AppHost.settle(300);
        assertNotNull(runStarted(WidgetService.class));

        GetDataNewsService news = screenOn();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected values are read from the same stored weather the dialog shows, so the test
        // does not depend on fixed forecast numbers.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "Tokyo, Japan");
        DataDay today = weather.getDaily().getData().get(0);
        assertEquals("Tokyo, Japan", text(dialog, R.id.tv_address_name));
        // Stored temperatures are Fahrenheit and are shown rounded in Celsius, which matches the C
        // unit checked below; for example, 50.0 °F gives 10.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))), text(dialog, R.id.tvMinTemperature));
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))), text(dialog, R.id.tvMaxTemperature));
        assertEquals("C", text(dialog, R.id.tv_temp_max_unit));
        assertEquals(WeatherUtils.getSummaryText(weather.getCurrently().getSummary(), app), text(dialog, R.id.tvSummary));
        // Uses startsWith because the wind text may carry more after the formatted speed.
        assertTrue(text(dialog, R.id.tvWind).startsWith(WeatherUtils.formatWindSpeed(app, weather.getCurrently().getWindSpeed())));
        // The turn-off row is hidden on the first showing and checked as visible on the later runs
        // from newsAgain.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_turn_off_feature).getVisibility());

        // Back once warns; More details opens the app, closes the news and stops the service.
        back(dialog);
        assertEquals(app.getString(R.string.msg_press_again_to_exit_dialog), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_more_details).performClick();
        AppHost.settle(100);
        assertEquals(MainActivity.class.getName(), startedActivity());
        assertFalse(dialog.isShowing());
        // Closing through More details ends the service itself, and the shadow records the
        // stopSelf call.
        assertTrue(shadowOf(news).isStoppedBySelf());
        // Once a day: the screen coming on again brings none.
        assertNull(screenOn());

        // Later news offer the way to turn it off: the link opens the app's drawer.
        dialog = newsAgain();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_turn_off_feature).getVisibility());
        NavMenuRequests menu = new NavMenuRequests();
        // Registered only around the click, so the counter sees just that tap's events and the
        // shared default bus does not keep the helper.
        EventBus.getDefault().register(menu);
        dialog.findViewById(R.id.tv_link_app_settings).performClick();
        EventBus.getDefault().unregister(menu);
        assertEquals(1, menu.count);
        // The link also starts an activity that carries the OPEN_APP_SETTINGS extra; the entry is
        // read directly because it must not be null here.
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("OPEN_APP_SETTINGS"));
        assertFalse(dialog.isShowing());
        // Got it closes; a double tap opens the app; back twice closes.
        dialog = newsAgain();
        dialog.findViewById(R.id.btn_got_it).performClick();
        assertFalse(dialog.isShowing());
        // Got it closes the dialog without starting any activity.
        assertNull(startedActivity());
        dialog = newsAgain();
        dialog.findViewById(R.id.iv_background_weather_news).performClick();
        // The second tap comes after this 100 ms pause and still opens the app, so two taps that
        // far apart count as a double tap.
        AppHost.settle(100);
        assertNull(startedActivity());
        dialog.findViewById(R.id.iv_background_weather_news).performClick();
        assertEquals(MainActivity.class.getName(), startedActivity());
        dialog = newsAgain();
        back(dialog);
        back(dialog);
        // Two full back presses close the dialog, the first one only warning as before.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noNewsWithoutALocationWithoutOverlaysOrWithTheFeatureOff() throws Exception {
        // Before setup there is no location (the current one not found yet): a started news service stops at once.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        ShadowSettings.setCanDrawOverlays(true);
        // Kept so that comparing it with the latest dialog afterwards proves the service opened
        // none.
        Dialog before = ShadowDialog.getLatestDialog();
        GetDataNewsService news = Robolectric.buildService(GetDataNewsService.class).create().startCommand(0, 1).get();
        AppHost.settle(500);
        assertTrue(shadowOf(news).isStoppedBySelf());
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Overlays are denied before setup, so the main screen asks for them with the AlertDialog
        // clicked below.
        ShadowSettings.setCanDrawOverlays(false);

        // Setup, then the main screen asks for overlays; granting them brings the news service's keeper up.
        Activity setup = AppHost.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class), 2000);
        AppHost.tap(setup, "tvDone");
        MainActivity main = (MainActivity) AppHost.follow(4000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        // The positive button sends the user to the overlay settings screen, whose intent is taken
        // from the main activity's started queue.
        Intent overlaySettings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Cleared so that the WidgetService found below can come only from the grant result and
        // not from earlier starts.
        shadowOf(app).clearStartedServices();
        // Hands the settings intent back as a result, as Android would on return; with overlays
        // now allowed, the app is expected to start WidgetService.
        shadowOf(main).receiveResult(overlaySettings, Activity.RESULT_OK, null);
        AppHost.settle(300);
        assertNotNull(runStarted(WidgetService.class));

        // Overlays taken back: no news, and a started news service stops without showing.
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays denied, no news service is requested on screen-on.
        assertNull(screenOn());
        before = ShadowDialog.getLatestDialog();
        // Started directly as well, the service stops itself without showing a dialog.
        news = Robolectric.buildService(GetDataNewsService.class).create().startCommand(0, 1).get();
        AppHost.settle(1000);
        assertTrue(shadowOf(news).isStoppedBySelf());
        assertEquals(before, ShadowDialog.getLatestDialog());

        // The feature switched off in the drawer: no news either.
        ShadowSettings.setCanDrawOverlays(true);
        // The drawer switch turns the feature off, and the test reads its state back through
        // AdConsent.isEnabled.
        AppHost.tap(main, "tg_weather_news_nav");
        assertFalse(AdConsent.isEnabled(app));
        assertNull(screenOn());
        // Even when run directly with the feature off, the service stops at once, with no settle
        // needed before the check.
        news = Robolectric.buildService(GetDataNewsService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(news).isStoppedBySelf());
        // Switched on again, the news comes with the screen.
        AppHost.tap(main, "tg_weather_news_nav");
        AppHost.settle(300);
        assertNotNull(runStarted(WidgetService.class));
        assertNotNull(screenOn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
