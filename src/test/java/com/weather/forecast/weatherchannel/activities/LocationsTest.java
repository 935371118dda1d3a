/*
 * Exercises My locations and the location search, against the backend that AppHost.start brings up
 * before each test. openMyLocations runs a fresh install through setup, closes the main screen's
 * start dialog and taps the toolbar title to reach MyLocationActivity. row finds a list row by its
 * exact shown text. type fills the search box and waits; confirm presses the positive button of
 * the latest platform AlertDialog; saved reads the stored addresses' names in order. The tests
 * check the stored list, started services, toasts, search results and the page the main screen
 * ends on.
 */
package com.weather.forecast.weatherchannel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.chart.LocationPagerAdapter;
import app.core.WeatherUtils;
import app.presenter.RequestType;

/** My locations and the location search (jobs J8, J9). */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * The Robolectric application, used to store and read preferences and to inspect started
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with the backend up.
        AppHost.start();
    }

    /** Fresh install: setup, Done, the main screen, then its title opens My locations. */
    private MyLocationActivity openMyLocations() throws Exception {
        Activity setup = AppHost.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class), 2000);
        AppHost.tap(setup, "tvDone");
        MainActivity main = (MainActivity) AppHost.follow(4000);
        // The main screen shows a dialog at start, and it is dismissed so the title tap reaches
        // the toolbar.
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap(main, "llTitleToolbar");
        return (MyLocationActivity) AppHost.follow(500);
    }

    /** The list row (on the screen in front) whose text is that. */
    private static View row(Activity activity, String text) {
        // Searches the whole window of the activity given. The error message includes the screen
        // text, to show what was there instead.
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No row " + text + " in\n" + AppHost.screenText(activity));
        // The text view's parent is taken as the row, so this relies on the label sitting directly
        // inside the row layout.
        return (View) found.getParent();
    }

    private static View find(View view, String text) {
        // Only a shown TextView whose whole text equals the argument matches, so hidden views and
        // partial matches are skipped.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void type(Activity search, String text) throws InterruptedException {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
        AppHost.settle(1500);
    }

    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
    }

    private static List<String> saved(Application app) {
        // Keeps the stored order, so tests can compare it with List.of.
        return Preference.getAddressList(app).stream().map(Address::getFormatted_address).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void myLocationsTogglesDeletesAddsAndShowsTheChosenPage() throws Exception {
        Preference.saveAddress(app, AppHost.place("Tokyo, Japan", 35.6762, 139.6503));
        Preference.saveAddress(app, AppHost.place("Paris, France", 48.8566, 2.3522));
        Preference.saveAddress(app, AppHost.place("Berlin, Germany", 52.52, 13.405));
        MyLocationActivity my = openMyLocations();
        // Stored after opening My locations, so that turning current location off below restarts
        // the ongoing notification.
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        String screen = AppHost.screenText(my);
        assertTrue(screen, screen.contains("Tokyo, Japan") && screen.contains("Paris, France") && screen.contains("Berlin, Germany"));

        // Current location off: the ongoing notification follows.
        shadowOf(app).clearStartedServices();
        AppHost.tap(my, "tg_current_location");
        assertFalse(WeatherUtils.isCurrentLocationEnabled(app));
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Delete one, confirmed; then the other two in edit mode.
        row(my, "Tokyo, Japan").findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals(List.of("Paris, France", "Berlin, Germany"), saved(app));
        // In edit mode, row taps select places, and the delete icon removes every selected place
        // after one confirmation.
        AppHost.tap(my, "iv_edit_location");
        row(my, "Paris, France").performClick();
        row(my, "Berlin, Germany").performClick();
        AppHost.tap(my, "iv_delete_location");
        confirm();
        assertTrue(saved(app).isEmpty());
        assertFalse(AppHost.screenText(my).contains("Berlin"));
        AppHost.tap(my, "iv_delete_location"); // nothing selected: leaves edit mode

        // No location at all: back is refused with its message.
        my.onBackPressed();
        assertFalse(my.isFinishing());
        assertEquals(app.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        // Add opens the search; a famous city's prefix finds it, and choosing it saves it.
        AppHost.tap(my, "ll_add_location");
        SearchLocationActivity search = (SearchLocationActivity) AppHost.follow(500);
        // A prefix of a famous city finds it in the local list. Choosing it finishes the search
        // and saves the place.
        type(search, "Lond");
        row(search, "London, United Kingdom").performClick();
        assertTrue(search.isFinishing());
        // AppHost.back returns My locations, back in front after the search closes.
        my = (MyLocationActivity) AppHost.back(500);
        assertEquals(List.of("London, United Kingdom"), saved(app));
        assertTrue(AppHost.screenText(my).contains("London, United Kingdom"));

        // Current location on again, then a tap on London shows its page on the main screen.
        AppHost.tap(my, "tg_current_location");
        row(my, "London, United Kingdom").performClick();
        assertTrue(my.isFinishing());
        MainActivity main = (MainActivity) AppHost.back(3000);
        ViewPager pager = main.findViewById(R.id.pager);
        LocationPagerAdapter pages = (LocationPagerAdapter) pager.getAdapter();
        assertEquals(3, pages.getLocationCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("London, United Kingdom", ApplicationModules.getAddressList(app).get(pager.getCurrentItem() - 1).getFormatted_address());
        // The new pages show their weather: the chosen one under its name, the first when swiped to.
        assertShowsWeather(main, pages, 2, "London, United Kingdom");
        pager.setCurrentItem(1);
        AppHost.settle(3000);
        assertShowsWeather(main, pages, 1, ApplicationModules.getAddressList(app).get(0).getFormatted_address());
    }

    private static void assertShowsWeather(MainActivity main, LocationPagerAdapter pages, int position, String title) {
        // A non-empty temperature label means the page got its weather. The toolbar title must
        // name the place of the page in front.
        String temperature = ((TextView) pages.getItem(position).getView().findViewById(R.id.tvTemperature)).getText().toString();
        assertFalse("No weather on page " + position, temperature.isEmpty());
        assertEquals(title, ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void searchFindsLocalCitiesAndServerPlacesAndKeepsThemForLater() throws Exception {
        MyLocationActivity my = openMyLocations();
        // The IP lookup's reply for a caller in the US loads that country's local cities.
        MainActivity.getInstance().onResult(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"US\",\"country\":\"United States\","
                + "\"city\":\"Austin\",\"region\":\"Texas\",\"latitude\":30.2672,\"longitude\":-97.7431}", "");
        AppHost.settle(1000);
        AppHost.tap(my, "ll_add_location");
        SearchLocationActivity search = (SearchLocationActivity) AppHost.follow(500);
        type(search, "hous");
        assertNotNull(row(search, "Houston, United States"));

        // Nothing here: the server's geocoding answers.
        type(search, "Texas");
        // Texas is not among the local cities, so this row must come from the server's geocoding.
        assertNotNull(row(search, "Austin, Texas, United States"));

        // Text with outer spaces: local matches first, then "search online" adds the server's.
        type(search, " Paris ");
        // The local match still appears with the spaces around the text.
        assertNotNull(row(search, "Paris, France"));
        // This control adds the server's places to the local matches.
        AppHost.tap(search, "tv_recent_address_searched");
        AppHost.settle(1500);
        row(search, "Paris, Île-de-France, France").performClick();
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The chosen place goes back to My locations as a serializable Address under
        // KEY_ADD_ADDRESS_SEARCH, with RESULT_OK.
        assertEquals("Paris, Île-de-France, France", ((Address) result.getSerializableExtra("KEY_ADD_ADDRESS_SEARCH")).getFormatted_address());
        my = (MyLocationActivity) AppHost.back(500);
        assertTrue(AppHost.screenText(my).contains("Paris, Île-de-France, France"));

        // Earlier server results come back offline.
        AppHost.setOnline(false);
        AppHost.tap(my, "ll_add_location");
        search = (SearchLocationActivity) AppHost.follow(500);
        // Offline, the Austin place found earlier through the server is found again.
        type(search, "tex");
        assertNotNull(row(search, "Austin, Texas, United States"));
    }

    @Test
    public void searchShowsTheNoResultAndOfflineMessagesAndClearsOnEmptyText() throws Exception {
        // Opens the search screen on its own, without setup or My locations.
        Activity search = AppHost.launch(new Intent(app, SearchLocationActivity.class), 500);
        type(search, "Atlantis");
        assertEquals(app.getString(R.string.lbl_no_result_found), ShadowToast.getTextOfLatestToast());
        // The no-result toast goes with an empty list.
        assertEquals(0, ((android.widget.ListView) search.findViewById(R.id.lv_search_location)).getCount());

        type(search, "Seoul");
        assertNotNull(row(search, "Seoul, South Korea"));
        AppHost.tap(search, "iv_close");
        AppHost.settle(500);
        // The close icon empties both the text and the result list.
        assertEquals("", ((EditText) search.findViewById(R.id.et_search_location)).getText().toString());
        assertEquals(0, ((android.widget.ListView) search.findViewById(R.id.lv_search_location)).getCount());

        AppHost.setOnline(false);
        ((EditText) search.findViewById(R.id.et_search_location)).setText("Rome");
        ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }
}
