/*
 * Drives the app's start, first-run setup and main screen under Robolectric, against the backend
 * that AppHost.start brings up before each test. Each test starts SettingActivity through launch,
 * taps views by their id names with AppHost.tap, and takes the activity the app opens next from
 * AppHost.follow; setupDone chains these steps for a fresh install. The text, find and title
 * helpers read a page's label, search a view tree for a widget class and read an AppCompat
 * dialog's title. Assertions then check stored preferences, started services and activities,
 * dialogs, toasts and what the pages show.
 */
package com.weather.forecast.weatherchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.auto.link.textview.AutoLinkTextView;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.activities.MyLocationActivity;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.fragments.NavigationDrawerFragment;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.WindSpeed;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.radar.RadarActivity;
import com.weather.forecast.weatherchannel.receiver.LockScreenReceiver;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetSettingActivity;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetsGuideActivity;
import com.weather.forecast.weatherchannel.weather.indicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.ads.banner.BannerAdWrapper;
import app.chart.LocationPagerAdapter;
import app.core.WeatherUtils;
import app.hourly.HomeFragment;
import app.hourly.UnitSettingsDialog;
import backend.BackendServer;

/** Start, first-run setup and the main screen (jobs J1, J2, J3, J5, J6, J7). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The Robolectric application: tests write preferences to it before a launch to set up state,
     * and read its shadow for started services and receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the slow-refresh part can set the weather.server property back to this backend's url
     * once the slow server is stopped.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with the backend up and can then launch the
        // app.
        server = AppHost.start();
    }

    /**
     * Always targets SettingActivity, but the returned activity is whatever is in front after
     * AppHost.launch: once setup is done, a start lands on MainActivity, or on
     * AppWidgetSettingActivity when the widget-settings extra is set.
     */
    private Activity launch(Intent extras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class);
        // A null argument gives a plain start; otherwise every extra is copied onto the MAIN
        // intent, as a widget's launch would carry them.
        if (extras != null) intent.putExtras(extras);
        return AppHost.launch(intent, 2000);
    }

    /** Fresh install: setup, Done, and the main screen it opens. */
    private MainActivity setupDone() throws Exception {
        // With nothing stored, the first activity is the setup screen.
        Activity setup = launch(null);
        AppHost.tap(setup, "tvDone");
        // The cast fails with ClassCastException if Done leads anywhere other than the main
        // screen.
        return (MainActivity) AppHost.follow(4000);
    }

    private static String text(HomeFragment page, String idName) {
        // The id is looked up by name in the fragment's own package, so a name that is not in R
        // gives id 0.
        int id = page.getResources().getIdentifier(idName, "id", page.getContext().getPackageName());
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, in child order, and the root itself counts, so the first match wins; returns
     * null when no view in the tree is of that type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String title(Dialog dialog) {
        // Only AppCompat alert dialogs carry this title view. For any other dialog the result is
        // null, which the callers compare with equals on the string's side.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void aLaterStartRestartsTheOngoingNotificationAndTheLockScreenReceiver() throws Exception {
        // Both features are stored as on before the application's onCreate runs again, which is
        // how a later start of the process looks.
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        app.onCreate();
        AppHost.settle(500);
        // The next started service must be the ongoing notification, and some registered receiver
        // must be a LockScreenReceiver.
        assertEquals(OngoingNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof LockScreenReceiver));
    }

    @Test
    public void startRunsSetupAndDoneSavesItAndLaterStartsGoStraightToMain() throws Exception {
        // As in a new process, no main screen exists during setup, so none is handed out.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        // On a first start setup has not been done, so the setup screen stays in front.
        Activity setup = launch(null);
        assertTrue(setup instanceof SettingActivity);
        assertNull(MainActivity.getInstance());
        // The wind label and the picker agree on km/h when nothing is stored.
        assertEquals("km/h", ((TextView) setup.findViewById(R.id.tv_wind_speed_format)).getText().toString());
        // The wind picker opens as a dialog holding a ListView. Its checked row is compared with
        // the Kmh enum ordinal, so the list rows must keep the WindSpeed enum order.
        AppHost.tap(setup, "rl_wind_speed_format");
        ListView units = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(WindSpeed.Kmh.ordinal(), units.getCheckedItemPosition());
        // Dismissed so that later calls to getLatestDialog do not return this picker.
        ShadowDialog.getLatestDialog().dismiss();

        // A single tap on the temperature toggle before Done is what leaves isFahrenheit true once
        // setup ends.
        AppHost.tap(setup, "tgTemperature_setting");
        AppHost.tap(setup, "tvDone");
        assertTrue(AppHost.follow(4000) instanceof MainActivity);
        assertTrue(WeatherUtils.isFahrenheit(app));
        assertTrue(PreferenceHelper.isSetupDone(app));
        assertEquals("Famous cities load during setup", true,
                !ApplicationModules.getInstants().getFamousCities(app).isEmpty());

        Intent widget = new Intent().putExtra("KEY_LOCATION_WIDGET", "Tokyo, Japan");
        // Setup is done now, so a start with the widget's location extra opens the main screen
        // directly.
        Activity next = launch(widget);
        assertTrue(next instanceof MainActivity);
        // The extra must still be on the main screen's intent for the page for that location to be
        // chosen.
        assertEquals("Tokyo, Japan", next.getIntent().getStringExtra("KEY_LOCATION_WIDGET"));

        // A widget's settings button opens widget settings once.
        Activity settings = launch(new Intent().putExtra("OPEN_WIDGET_SETTINGS", true));
        assertTrue(settings instanceof AppWidgetSettingActivity);
        MainActivity behind = MainActivity.getInstance();
        // The main screen's intent no longer has the extra after widget settings open, so a later
        // look at that intent does not open them again.
        assertFalse(behind.getIntent().hasExtra("OPEN_WIDGET_SETTINGS"));
    }

    @Test
    public void backFromNotificationSettingsCarriesOnAsDone() throws Exception {
        // Notifications are turned off in the shadow, so Done with the notification toggle on must
        // first ask for the system setting.
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        Activity setup = launch(null);
        AppHost.tap(setup, "tgNotifi_settings");
        AppHost.tap(setup, "tvDone");
        // This is the dialog asking to enable notifications. Its positive button has to start the
        // app-notification settings screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(setup).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(true);
        // The return from that settings screen is replayed after notifications are enabled, and
        // setup then carries on to the main screen with the daily notification on.
        shadowOf(setup).receiveResult(new Intent("android.settings.APP_NOTIFICATION_SETTINGS"), Activity.RESULT_OK, null);
        assertTrue(AppHost.follow(3000) instanceof MainActivity);
        assertTrue(WeatherUtils.isDailyNotificationEnabled(app));
    }

    @Test
    public void pagesShowTheServersWeatherForTheCurrentAndASavedLocation() throws Exception {
        // One saved place is added, so the pages are the current location, Tokyo and the
        // advertisement page.
        Preference.saveAddress(app, AppHost.place("Tokyo, Japan", 35.6762, 139.6503));
        MainActivity main = setupDone();
        ViewPager pager = main.findViewById(R.id.pager);
        LocationPagerAdapter adapter = (LocationPagerAdapter) pager.getAdapter();
        // The current location, the saved one and the advertisement page last.
        assertEquals(3, adapter.getLocationCount());
        // Pager position p shows the address at index p - 1, since position 0 is not a location
        // page. For p = 2 that is Tokyo, the saved place.
        for (int position = 1; position <= 2; position++) {
            pager.setCurrentItem(position, false);
            AppHost.settle(3000);
            HomeFragment page = (HomeFragment) adapter.getItem(position);
            Address address = ApplicationModules.getAddressList(app).get(position - 1);
            WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, ApplicationModules.getAddressId(address));
            // The cache keeps latitude as a string, so it is parsed and compared within 1e-6.
            assertEquals(address.getGeometry().getLocation().getLat(), Double.parseDouble(cached.getLatitude()), 1e-6);
            // The cached temperature is in Fahrenheit and the page shows it rounded to Celsius,
            // because setup left Celsius in use. For example, 68 °F gives (68 - 32) × 5/9 = 20.
            assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(cached.getCurrently().getTemperature())),
                    Integer.parseInt(text(page, "tvTemperature")));
            // The indicator counts location pages from 0, so pager position 2 is indicator page 1.
            assertEquals(position - 1, (int) ReflectionHelpers.getField(main.findViewById(R.id.indicatorHome), "currentPage"));
            // Snap mode draws the fill at lastPage, the same real page.
            assertEquals(position - 1, (int) ReflectionHelpers.getField(main.findViewById(R.id.indicatorHome), "lastPage"));
        }
        // The indicator's dot 0 is the first location, at pager position 1.
        ((CirclePageIndicator) main.findViewById(R.id.indicatorHome)).setCurrentItem(0);
        // Setting indicator dot 0 must move the pager to position 1.
        assertEquals(1, pager.getCurrentItem());
        // The clock follows the minute.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.settle(100);
        // Pull to refresh with no fresh data fetches again.
        SharedPreference.setString(app, "com.weather.forecast.weatherchannelWEATHER_DATA", "{}");
        ((HomeFragment) adapter.getItem(2)).onRefresh();
        AppHost.settle(3000);
        // The cache key here is the formatted address itself.
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, "Tokyo, Japan"));

        // A refresh whose answer takes over 10 s ends then: the late answer is dropped, and the
        // next pull fetches again.
        SharedPreference.setString(app, "com.weather.forecast.weatherchannelWEATHER_DATA", "{}");
        // AppHost.slowServer answers each request after a delay, and the weather requests go to it
        // until the property is reset.
        HttpServer slow = AppHost.slowServer(3000);
        ((HomeFragment) adapter.getItem(2)).onRefresh();
        AppHost.settle(300);
        // The main looper's clock moves ahead 10 seconds, which passes the refresh timeout without
        // a real wait. The settle after it then gives the late answer time to arrive.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppHost.settle(4000);
        // Stops the slow server at once, with no grace period.
        slow.stop(0);
        System.setProperty("weather.server", server.url());
        // Nothing may be cached after the late answer: it has to be dropped.
        assertNull(ApplicationModules.getInstants().getWeatherData(app, "Tokyo, Japan"));
        ((HomeFragment) adapter.getItem(2)).onRefresh();
        AppHost.settle(3000);
        assertNotNull(ApplicationModules.getInstants().getWeatherData(app, "Tokyo, Japan"));
    }

    @Test
    public void offlineStartShowsCachedWeatherAndTheNetworkMessage() throws Exception {
        // Only the current location is a location page here, at pager position 1. Its temperature
        // is noted so the offline start can be compared with it.
        MainActivity main = setupDone();
        HomeFragment page = (HomeFragment) ((LocationPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(1);
        String temperature = text(page, "tvTemperature");
        main.finish();
        // Online with current location off, no network message.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // Online with current location off, a start must show no network_not_found dialog.
        launch(null).finish();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && app.getString(R.string.network_not_found).equals(title(d))));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // Offline with current location on, the dialog must appear, and page 1 must still show the
        // temperature that was noted.
        AppHost.setOnline(false);
        MainActivity offline = (MainActivity) launch(null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && app.getString(R.string.network_not_found).equals(title(d))));
        HomeFragment cachedPage = (HomeFragment) ((LocationPagerAdapter) ((ViewPager) offline.findViewById(R.id.pager)).getAdapter()).getItem(1);
        assertEquals(temperature, text(cachedPage, "tvTemperature"));
    }

    @Test
    public void aNoDataReplyLeavesThePageEmptyWithTheServersMessage() throws Exception {
        // Latitude 95 is outside the valid range of -90 to 90. The test expects the server to
        // answer it with no data.
        Preference.saveAddress(app, AppHost.place("Nowhere", 95, 10));
        MainActivity main = setupDone();
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        AppHost.settle(3000);
        HomeFragment page = (HomeFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(2);
        // The page's temperature stays empty, and the server's message shows as a toast.
        assertEquals("", text(page, "tvTemperature"));
        assertEquals("NO DATA", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndHoldTheSettings() throws Exception {
        MainActivity main = setupDone();
        // Dismisses the dialog that the main screen shows at start, so the drawer taps reach their
        // views.
        ShadowDialog.getLatestDialog().dismiss();
        // Each row pairs a drawer view's id name with the activity a tap on it must start. They
        // are checked one by one through getNextStartedActivity.
        Object[][] rows = {{"tv_my_location_nav", MyLocationActivity.class}, {"tv_radar_nav", RadarActivity.class},
                {"tv_widget_guide_nav", AppWidgetsGuideActivity.class}, {"tv_widget_settings_nav", AppWidgetSettingActivity.class}};
        for (Object[] row : rows) {
            AppHost.tap(main, (String) row[0]);
            AppHost.settle(200);
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        AppHost.tap(main, "tv_units_nav");
        AppHost.settle(200);
        // The units entry shows a dialog fragment tagged with UnitSettingsDialog's simple class
        // name.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(UnitSettingsDialog.class.getSimpleName()));

        AppHost.tap(main, "tg_daily_notification_nav");
        AppHost.tap(main, "tg_ongoing_notification_nav");
        // One tap each turns both notifications on, so both start off after setup.
        assertTrue(WeatherUtils.isDailyNotificationEnabled(app));
        assertTrue(WeatherUtils.isOngoingNotificationEnabled(app));

        // The lock screen needs the overlay permission first.
        AppHost.tap(main, "tg_lock_screen_nav");
        // Without the overlay permission, the tap opens the overlay settings screen and the lock
        // screen stays off.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(PreferenceHelper.isLockScreenEnable(app));
        ShadowSettings.setCanDrawOverlays(true);
        AppHost.tap(main, "tg_lock_screen_nav");
        // Once the permission is granted, these two taps leave the lock screen on and show the
        // lock-on toast.
        AppHost.tap(main, "tg_lock_screen_nav");
        assertTrue(PreferenceHelper.isLockScreenEnable(app));
        assertEquals(app.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());

        // In the US the background-location row's dialog links the partners' and the privacy policy.
        PreferenceHelper.setCountryCode(app, "US");
        AppHost.tap(main, "fr_background_location");
        AutoLinkTextView message = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AutoLinkTextView.class);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links. The first opens a partner's privacy page, and the second must open a
        // different address.
        assertEquals(2, links.length);
        links[0].onClick(message);
        assertEquals("https://www.cuebiq.com/privacypolicy", shadowOf(main).getNextStartedActivity().getDataString());
        links[1].onClick(message);
        assertNotEquals("https://www.cuebiq.com/privacypolicy", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void toolbarTitleUnitLockAndBackWithTheExitDialog() throws Exception {
        MainActivity main = setupDone();
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap(main, "llTitleToolbar");
        AppHost.settle(500);
        Intent myLocations = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLocationActivity.class.getName(), myLocations.getComponent().getClassName());
        // Back from My locations the drawer opens by a swipe again.
        shadowOf(main).receiveResult(myLocations, Activity.RESULT_CANCELED, null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));

        // The unit toggle shows the unit in use, and a tap changes it on the page.
        ToggleButton unit = main.findViewById(R.id.tg_temperature_unit_home);
        boolean fahrenheit = WeatherUtils.isFahrenheit(app);
        // The toggle is checked exactly when Fahrenheit is in use. A click flips the unit, and the
        // current page's unit label changes to the new one.
        assertEquals(fahrenheit, unit.isChecked());
        unit.performClick();
        assertEquals(!fahrenheit, WeatherUtils.isFahrenheit(app));
        ViewPager pager = main.findViewById(R.id.pager);
        HomeFragment page = (HomeFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertEquals(fahrenheit ? "C" : "F", text(page, "tvTypeTemperature"));

        // With the permission already granted, a single tap on the home lock control turns the
        // lock screen on.
        ShadowSettings.setCanDrawOverlays(true);
        AppHost.tap(main, "ll_lock_home");
        assertTrue(PreferenceHelper.isLockScreenEnable(app));

        // Back shows the exit dialog rather than closing the screen.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        CheckBox neverAgain = exit.findViewById(R.id.cb_never_show_again);
        // With "never show again" checked, the positive button finishes the activity and stores
        // EXIT_APP_SEL as true in that preference file.
        neverAgain.setChecked(true);
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        assertTrue(main.isFinishing());
        assertTrue(app.getSharedPreferences("com.obralix.weatherforecast.EXIT_APP_PREF", 0).getBoolean("EXIT_APP_SEL", false));
    }

    @Test
    public void aBannerThatGetsNoAdIsDestroyed() throws Exception {
        FrameLayout container = new FrameLayout(app);
        // A banner with one placement name. loadAd puts its AdView into the container straight
        // away, before any ad has arrived.
        BannerAdWrapper banner = new BannerAdWrapper(app, Collections.singletonList("ADMOB_bottom_banner"));
        banner.loadAd(container);
        AdView requested = (AdView) banner.getView();
        assertEquals(requested, container.getChildAt(0));
        AppHost.settle(500);
        // The backend has no ad to give, so the wrapper drops its view, empties the container and
        // destroys the AdView. The AdView's destroyed field is read through reflection.
        assertNull(banner.getView());
        assertEquals(0, container.getChildCount());
        assertTrue(ReflectionHelpers.<Boolean>getField(requested, "destroyed"));
    }

    @Test
    public void startUpDialogsAskForNewsAndNotificationPermissionsAndOfferThePro() throws Exception {
        Activity setup = launch(null);
        // Turning notifications on in setup makes the main screen ask for the POST_NOTIFICATIONS
        // permission at start.
        AppHost.tap(setup, "tgNotifi_settings");
        AppHost.tap(setup, "tvDone");
        MainActivity main = (MainActivity) AppHost.follow(4000);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The latest dialog at start is the weather news one, and its positive button opens the
        // overlay permission settings.
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_today_weather_news), title(news));
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        // The pro dialog's positive button starts an ACTION_VIEW intent.
        main.showProVersionDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }
}
