/*
 * Robolectric tests that drive the app's current-location flow from the setup screen onward, each
 * starting from the backend AppHost.start brings up. A test reaches MainActivity through setup,
 * presses the location button, and checks the stored current address against the toolbar title.
 * Helpers set up earlier state: provider switches through the LocationManager shadow, an earlier
 * current address saved in preferences, and a refused permission delivered by hand. A Volley
 * request listener counts IP lookups, which tells a device fix apart from the IP fallback. Time
 * passes only through AppHost.settle, ShadowLooper or ShadowSystemClock.
 */
package app.location;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.BaseApplication;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.GeoPlace;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.chart.LocationPagerAdapter;
import app.core.PermissionHelper;
import app.core.PlaceCache;
import app.hourly.HomeFragment;
import backend.BackendServer;
import io.reactivex.plugins.RxJavaPlugins;

/** Current location (job J4): the location button, its permission, GPS and background dialogs, the device fix and the IP fallback. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so hangThenPressAgain can point "weather.server" back at the real backend after the
     * silent socket.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is launched: it sets "weather.server" and resets
        // WorkManager and the start-up provider for this test's application.
        server = AppHost.start();
    }

    /** Fresh install: setup (°F when asked), Done, the main screen with its start-up dialog closed. */
    private MainActivity setupDone(boolean fahrenheit) throws Exception {
        Activity setup = AppHost.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class), 2000);
        if (fahrenheit) AppHost.tap(setup, "tgTemperature_setting");
        AppHost.tap(setup, "tvDone");
        // The cast holds only if tapping tvDone left MainActivity in front once AppHost.follow has
        // run the activities the app started.
        MainActivity main = (MainActivity) AppHost.follow(4000);
        // Closes the start-up dialog because AppHost.tap looks in a showing dialog first, and it
        // could otherwise hide ivLocation.
        ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    private void setLocationOn(boolean on) {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Both providers are switched together, so location counts as fully on or fully off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Where the device was located before it moved. */
    private void locatedEarlierAt(String name, double lat, double lng) {
        Address address = new Address(name, false);
        // Marked as the current address under KEY_OBJECT_ADDRESS, so a test can see the IP result
        // replace "Tokyo, Japan" rather than keep it.
        address.isCurrentAddress = true;
        address.setGeometry(new Geometry(new com.weather.forecast.weatherchannel.models.Location.Location(lat, lng)));
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
    }

    private String currentName() {
        // Throws if no current address is stored; the failed-lookup test uses assertNull on
        // getCurrentAddress instead.
        return ApplicationModules.getCurrentAddress(app).getFormatted_address();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String dialogTitle() {
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /** The location button, then "Deny" on the permission request it makes. */
    private static void pressAndRefuse(MainActivity main) {
        AppHost.tap(main, "ivLocation");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Fine and coarse are expected in that order; the denial is then handed to the activity
        // directly under request code 1004.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked);
        main.onRequestPermissionsResult(1004, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void withPermissionARecentFixIsNamedByTheServerElseTheIpPlaceIsUsed() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        setLocationOn(true);
        MainActivity main = setupDone(true);
        // Setup has already located the device by IP, so this name is what every later IP fallback
        // must give back.
        String ipPlace = currentName();
        AtomicInteger ipLookups = new AtomicInteger();
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // Only requests actually queued with this tag are counted, so a press answered without
            // a new lookup leaves the count unchanged.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && "GET_ADDRESS_FROM_NETWORK".equals(request.getTag())) {
                ipLookups.incrementAndGet();
            }
        });

        // A fix at Singapore a moment ago, short place names: reverse geocoded on the server.
        SharedPreference.setBoolean(app, "KEY_SHOW_FULL_ADDRESS", false);
        Location fix = new Location("fused");
        fix.setLatitude(1.3521);
        fix.setLongitude(103.8198);
        // Stores the fix and its detection time, which the button press then reads as a recent
        // device location.
        new CurrentLocationProvider(app, null).saveLocation(app, fix);
        AppHost.tap(main, "ivLocation");
        AppHost.settle(4000);
        // KEY_SHOW_FULL_ADDRESS is false, so the name is "Singapore" and not a full address.
        assertEquals("Singapore", currentName());
        assertEquals("Singapore", title(main));
        ViewPager pager = main.findViewById(R.id.pager);
        // Page index 1 is taken to be the current location's page.
        HomeFragment page = (HomeFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(1);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app,
                ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(app)));
        assertEquals(1.3521, Double.parseDouble(weather.getLatitude()), 1e-6);
        TextView temperature = page.getView().findViewById(R.id.tvTemperature);
        // With °F chosen at setup, the label shows the stored temperature rounded, for example
        // 84.6 shown as 85.
        assertEquals(Math.round(weather.getCurrently().getTemperature()), Integer.parseInt(temperature.getText().toString()));
        // Zero lookups proves the place came from the device fix and the server's reverse
        // geocoding.
        assertEquals(0, ipLookups.get());

        // Minutes later the device has no fix to give (no Play services): the IP place, one lookup for two presses.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        AppHost.tap(main, "ivLocation");
        AppHost.tap(main, "ivLocation");
        AppHost.settle(4000);
        // Two presses and one counted lookup: the second press starts no new lookup while the
        // first is still running.
        assertEquals(1, ipLookups.get());
        assertEquals(ipPlace, currentName());
        assertEquals(ipPlace, title(main));

        // The drawer's background-location entry, in a fresh process: Allow asks Android, granted detects again.
        ReflectionHelpers.setStaticField(PermissionHelper.class, "instance", null);
        AppHost.tap(main, "fr_background_location");
        assertEquals(app.getString(R.string.title_request_location_popup), dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, asked);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // Request code 1110 carries the background grant; the count going from 1 to 2 shows that
        // it starts detection again.
        main.onRequestPermissionsResult(1110, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.settle(3000);
        assertEquals(2, ipLookups.get());
        assertEquals(ipPlace, title(main));

        // After a reboot, a fix saved at a higher uptime than now is not recent: the IP place again.
        new CurrentLocationProvider(app, null).saveLocation(app, fix);
        // A timestamp five hours ahead of the current uptime is what a fix saved before a reboot
        // looks like, since elapsedRealtime restarts low after boot.
        SharedPreference.setLong(app, "LAST_LOCATION_DETECTED_TIMESTAMP", SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(5));
        AppHost.tap(main, "ivLocation");
        AppHost.settle(4000);
        assertEquals(3, ipLookups.get());
        assertEquals(ipPlace, currentName());
        assertEquals(ipPlace, title(main));
    }

    @Test
    public void aPlaceWithoutCoordinatesIsNotCachedAndCrashesNothing() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        // Collects errors RxJava could not deliver, so a crash on a background stream fails the
        // assertion below; the finally block restores the default handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            GeoPlace place = new GeoPlace();
            place.full_address_name = "Nowhere";
            // The place has a name but no usable latitude.
            place.latitude = "";
            PlaceCache.cacheGeoPlace(app, place);
            AppHost.settle(500);
            assertEquals(new ArrayList<Throwable>(), unhandled);
            // The default "{}" coming back means nothing was stored for the place.
            assertEquals("{}", SharedPreference.getString(app, "GEO_PLACES", "{}"));
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void refusedPermissionLocatesByIp() throws Exception {
        // No permission is granted, so the press asks for it and pressAndRefuse can refuse.
        MainActivity main = setupDone(false);
        String ipPlace = currentName();
        // Tokyo is saved as the earlier location, so the test fails if the app keeps it instead of
        // locating by IP.
        locatedEarlierAt("Tokyo, Japan", 35.6762, 139.6503);
        pressAndRefuse(main);
        AppHost.settle(4000);
        assertEquals(ipPlace, currentName());
        assertEquals(ipPlace, title(main));
    }

    @Test
    public void locationOffAsksForTheSettingsElseLocatesByIp() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        setLocationOn(false);
        MainActivity main = setupDone(false);
        String ipPlace = currentName();
        locatedEarlierAt("Tokyo, Japan", 35.6762, 139.6503);

        // Settings, and back with location still off.
        AppHost.tap(main, "ivLocation");
        // With both providers off and permission granted, the press opens the GPS settings dialog
        // instead of locating.
        assertEquals(app.getString(R.string.title_gps_settings), dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning cancelled with location still off must end in the IP fallback.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.settle(4000);
        assertEquals(ipPlace, currentName());
        assertEquals(ipPlace, title(main));

        // Cancel.
        locatedEarlierAt("Tokyo, Japan", 35.6762, 139.6503);
        AppHost.tap(main, "ivLocation");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(4000);
        assertEquals(ipPlace, currentName());
    }

    @Test
    public void aFailedIpLookupShowsTheMessageKeepsThePagesAndALaterPressTriesAgain() throws Exception {
        Address tokyo = new Address("Tokyo, Japan", false);
        tokyo.setGeometry(new Geometry(new com.weather.forecast.weatherchannel.models.Location.Location(35.6762, 139.6503)));
        // Tokyo is saved as a page, not as the current address, which is why the title shows it
        // while getCurrentAddress stays null.
        Preference.saveAddress(app, tokyo);
        // The stored key makes the server refuse the IP lookup at start-up, so the failure toast
        // shows and no current address is saved.
        PreferenceHelper.saveApiKeyFindLocation(app, "expired");
        MainActivity main = setupDone(false);
        String failed = "Detect current location failed.";
        assertTrue(ShadowToast.showedToast(failed));
        assertNull(ApplicationModules.getCurrentAddress(app));
        assertEquals("Tokyo, Japan", title(main));

        // The lookup hangs: after its 10 s the detection ends with the message, and a later press
        // looks up again (and fails again on the expired key), the pages unchanged.
        hangThenPressAgain(main, failed);
        assertEquals("Tokyo, Japan", title(main));
        assertNull(ApplicationModules.getCurrentAddress(app));

        // No key stored: a press asks for one first, and that request hangs; it ends the same way.
        // The key is asked for once, so the later press looks up without one and fails.
        PreferenceHelper.saveApiKeyFindLocation(app, "");
        hangThenPressAgain(main, failed);
        // The latest toast is still the failure, since the later press looks up without a key.
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    /** A press while the server never answers, then a press with the server back. */
    private void hangThenPressAgain(MainActivity main, String failed) throws Exception {
        // This baseline lets the method count exactly one toast for the hanging press and one more
        // for the later press.
        int toasts = ShadowToast.shownToastCount();
        // Port 0 binds any free loopback port; the socket takes connections but never answers, so
        // each request hangs until it times out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            pressAndRefuse(main);
            // Moves the looper clock 10 s forward, past the lookup's timeout, so detection ends
            // with the failure toast.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
        }
        // Points the app back at the backend, so the next press reaches a server that answers, and
        // fails on the key.
        System.setProperty("weather.server", server.url());
        pressAndRefuse(main);
        AppHost.settle(3000);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }
}
