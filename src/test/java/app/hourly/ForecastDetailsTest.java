/*
 * Drives the whole app under Robolectric against the local BackendServer that AppHost starts
 * before each test. Every test first runs setupDone to reach MainActivity, then moves the location
 * pager to a page. From a page it opens the more-days, more-hours and weekday fragments and the
 * detail dialogs, and compares what they show with the forecast cached for that page's address. It
 * also covers failed, offline and slow hourly requests, and checks that the units dialog reaches
 * the open pages, a bound widget and the ongoing notification service.
 */
package app.hourly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;
import com.weather.forecast.weatherchannel.widgets.WidgetProvider_4x1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.chart.LocationPagerAdapter;
import app.core.DateTimeUtils;
import app.core.WeatherUtils;
import app.state.AppState;
import backend.BackendServer;

/** Forecast details from a weather page, and the units dialog (jobs J10 to J14). */
@RunWith(RobolectricTestRunner.class)
public class ForecastDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by setupDone, which every test calls first; the helpers that read main depend on that
     * order.
     */
    private MainActivity main;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so the slow-server case can set weather.server back to this server's URL
        // afterwards.
        server = AppHost.start();
    }

    /** Fresh install: setup, Done, and the main screen with its pages loaded. */
    private void setupDone() throws Exception {
        Activity setup = AppHost.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class), 2000);
        AppHost.tap(setup, "tvDone");
        // follow returns the activity started next; the cast expects it to be the main screen.
        main = (MainActivity) AppHost.follow(4000);
        // The main screen shows a dialog once loaded. Dismissing it means later getLatestDialog
        // calls see only the dialogs the tests open, and this line fails if no dialog was shown.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private HomeFragment page(int position) throws InterruptedException {
        ViewPager pager = main.findViewById(R.id.pager);
        // Position 1 is the first location, because the pager keeps mirror pages at 0 and count +
        // 1. The move has no animation, so settle only waits for the page's load.
        pager.setCurrentItem(position, false);
        AppHost.settle(2000);
        return (HomeFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private WeatherEntity cached(int position) {
        // Pager position p shows address p - 1 of the saved list, so page(1) and cached(1) refer
        // to the same place. The entity is the stored forecast, not a fresh request.
        Address address = ApplicationModules.getAddressList(app).get(position - 1);
        return ApplicationModules.getInstants().getWeatherData(app, ApplicationModules.getAddressId(address));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Fragment shown() throws InterruptedException {
        AppHost.settle(1500);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A list row's detail link: its details show, and it opens that row's dialog. */
    private static Dialog openRow(ListView list, int position) {
        // getChildAt counts rows on screen, so position is a visible row; every caller passes 0.
        View row = list.getChildAt(position);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_detail_weather_item).getVisibility());
        row.findViewById(R.id.tv_detail_weather_item).performClick();
        // The dialog is read without settling, so the click must open it at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void tapWeekday(HomeFragment page, int position) throws InterruptedException {
        RecyclerView days = page.getView().findViewById(R.id.rvDay);
        // position is an adapter position in the page's day strip; 1 is the day after today, as
        // the weekday test checks against daily entry 1.
        days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_day_of_week).performClick();
    }

    @Test
    public void moreDaysListsEveryDayWithADetailDialog() throws Exception {
        setupDone();
        // llMoreDay opens DailyForecastFragment in fragment_container over the pager.
        page(1).getView().findViewById(R.id.llMoreDay).performClick();
        DailyForecastFragment daily = (DailyForecastFragment) shown();
        ListView days = daily.getView().findViewById(R.id.lvDay);
        DataDay today = cached(1).getDaily().getData().get(0);
        assertEquals(cached(1).getDaily().getData().size(), days.getCount());
        Dialog dialog = openRow(days, 0);
        // The cached temperatures are in Fahrenheit and the default unit is Celsius, so the dialog
        // shows the converted, rounded maximum; for example 77 °F shows as 25.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))),
                text(dialog.getWindow().getDecorView(), R.id.tvMaxTemperature));
        dialog.dismiss();
        // While a detail fragment is shown the pager is hidden; back pops the fragment and leaves
        // the container empty.
        assertFalse(main.findViewById(R.id.pager).isShown());
        main.onBackPressed();
        assertNull(shown());
        assertTrue(main.findViewById(R.id.pager).isShown());
    }

    @Test
    public void moreHoursListsTodaysHoursWithADetailDialog() throws Exception {
        setupDone();
        page(1).getView().findViewById(R.id.llMoreHour).performClick();
        HourlyDetailFragment hourly = (HourlyDetailFragment) shown();
        ListView hours = hourly.getView().findViewById(R.id.lvHour);
        WeatherEntity entity = cached(1);
        DataHour first = entity.getHourly().getData().get(0);
        assertEquals(entity.getHourly().getData().size(), hours.getCount());
        Dialog dialog = openRow(hours, 0);
        // The expected time uses the pattern the clock setting selects and the place's offset,
        // with the hour's seconds turned into milliseconds.
        String pattern = WeatherUtils.is12HourFormat(app) ? "hh:mm a" : "HH:mm";
        assertEquals(DateTimeUtils.formatDateWithPattern(first.getTime() * 1000L, entity.getOffsetMillis(), pattern),
                text(dialog.getWindow().getDecorView(), R.id.tvTimeHour));
        dialog.dismiss();
        // A unit change rebuilds the list, which keeps the day's moon phase.
        AppState.temperatureUnitEvents.notifyListeners();
        AppHost.settle(300);
        // The phase comes from today's daily entry, stored as a string, not from the hour itself.
        String moon = WeatherUtils.getMoonPhaseName(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase()), app);
        assertTrue(text(hours.getChildAt(0), R.id.tv_moon_phases).endsWith(": " + moon));
        // The toolbar's back arrow brings the page back too.
        assertFalse(main.findViewById(R.id.rl_option_home).isShown());
        ((View) ReflectionHelpers.getField(main.findViewById(R.id.toolbar), "mNavButtonView")).performClick();
        // After a click on the toolbar's navigation button, reached by reflection, the container
        // is empty and the home options show again.
        assertNull(shown());
        assertTrue(main.findViewById(R.id.rl_option_home).isShown());
    }

    @Test
    public void aWeekdayTapShowsThatDaysHoursAndKeepsThemHalfAnHour() throws Exception {
        setupDone();
        HomeFragment page = page(1);
        tapWeekday(page, 1);
        HourlyWeatherFragment day = (HourlyWeatherFragment) shown();
        ListView hours = day.getView().findViewById(R.id.lvHour);
        // One row per hour of the tapped day, and the first row's time equals that day's start
        // time in the daily data.
        assertEquals(24, hours.getCount());
        DataDay tomorrow = cached(1).getDaily().getData().get(1);
        assertEquals(tomorrow.getTime(), ((DataHour) hours.getAdapter().getItem(0)).getTime());
        // Returning to the page first means the second tap starts from the same state.
        main.onBackPressed();
        AppHost.settle(500);

        // Again offline: the cached hours come back without a request.
        AppHost.setOnline(false);
        tapWeekday(page, 1);
        day = (HourlyWeatherFragment) shown();
        assertEquals(24, ((ListView) day.getView().findViewById(R.id.lvHour)).getCount());
        // With the network off, 24 rows and a hidden empty view can only come from the hours kept
        // from the first tap.
        assertEquals(View.GONE, day.getView().findViewById(R.id.ll_empty_view).getVisibility());
    }

    @Test
    public void anHourlyRequestThatFailsOrCannotBeSentShowsTheEmptyView() throws Exception {
        // Saving a second address before setup gives the pager a page 2 for it.
        Preference.saveAddress(app, AppHost.place("Nowhere", 95, 10));
        setupDone();
        // The page shows an earlier forecast; the server has no data for the place's hours.
        ApplicationModules.getInstants().saveWeatherData(app, "Nowhere", cached(1));
        HomeFragment page = page(2);
        tapWeekday(page, 1);
        View failed = shown().getView();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.ll_empty_view).getVisibility());
        assertTrue(AppHost.screenText(main).contains(app.getString(R.string.lbl_no_weather_data)));
        main.onBackPressed();
        AppHost.settle(500);

        AppHost.setOnline(false);
        // Offline, a day whose hours were not loaded in this test shows the empty view and the
        // network toast.
        tapWeekday(page(1), 2);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.ll_empty_view).getVisibility());
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        AppHost.settle(500);

        // Online, an answer that takes over 10 s: the empty view then, the late answer dropped,
        // and a pull to refresh loads the hours.
        AppHost.setOnline(true);
        HomeFragment first = page(1);
        // slowServer takes over the weather requests until it is stopped; weather.server is then
        // set back so the refresh below reaches the test server.
        HttpServer slow = AppHost.slowServer(3000);
        tapWeekday(first, 3);
        AppHost.settle(300);
        // Advancing the main looper by 10 seconds passes the request's time limit, so the empty
        // view shows before any answer.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The extra settle gives the late answer time to arrive; the list staying empty shows it
        // was dropped.
        AppHost.settle(4000);
        slow.stop(0);
        System.setProperty("weather.server", server.url());
        HourlyWeatherFragment slowDay = (HourlyWeatherFragment) shown();
        assertEquals(View.VISIBLE, slowDay.getView().findViewById(R.id.ll_empty_view).getVisibility());
        assertEquals(0, ((ListView) slowDay.getView().findViewById(R.id.lvHour)).getCount());
        // Called directly as the refresh step; with the server restored it fills the day's 24
        // hours.
        slowDay.loadWeather();
        AppHost.settle(3000);
        assertEquals(24, ((ListView) slowDay.getView().findViewById(R.id.lvHour)).getCount());
    }

    @Test
    public void detailLinksShowTheCurrentConditionsAndTheDetails() throws Exception {
        setupDone();
        HomeFragment page = page(1);
        // The current-conditions dialog reuses the page's view ids, so equal texts mean it shows
        // the same values.
        page.getView().findViewById(R.id.tv_detail_currently).performClick();
        View current = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Wind speed and direction in the wind view, the chance of rain in its own.
        assertEquals(text(page.getView(), R.id.tvWind), text(current, R.id.tvWind));
        assertEquals(text(page.getView(), R.id.tv_rain_probability), text(current, R.id.tv_rain_probability));
        ShadowDialog.getLatestDialog().dismiss();

        // The weather details dialog is checked the same way, through humidity and sunrise.
        page.getView().findViewById(R.id.tv_detail_weather_detail).performClick();
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(page.getView(), R.id.tvHumidity), text(details, R.id.tvHumidity));
        assertEquals(text(page.getView(), R.id.tvSunrise), text(details, R.id.tvSunrise));
    }

    private static void pick(UnitSettingsDialog units, int rowId, int position) {
        // The tap on the row opens a chooser dialog. The first ListView in its view tree gets an
        // item click at position, with no row view and the position also as id.
        units.getView().findViewById(rowId).performClick();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(null, position, position);
    }

    /**
     * A depth-first search that returns the first ListView met in pre-order, or null when the tree
     * has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void unitsDialogSavesAndEveryOpenPageTheWidgetsAndTheNotificationFollow() throws Exception {
        // A second place gives two real pages, both open before the change, so both must redraw.
        Preference.saveAddress(app, AppHost.place("Tokyo, Japan", 35.6762, 139.6503));
        setupDone();
        // Page 2 loads first and page 1 last, so pages[0] is page 2. The loop maps position p to
        // pages[2 - p], for example position 1 to pages[1].
        HomeFragment[] pages = {page(2), page(1)};
        // With the ongoing notification on and widget 7 bound to WidgetProvider_4x1, Done has a
        // service to start and a widget to update.
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, WidgetProvider_4x1.class));

        AppHost.tap(main, "tv_units_nav");
        AppHost.settle(300);
        UnitSettingsDialog units = (UnitSettingsDialog) main.getSupportFragmentManager()
                .findFragmentByTag(UnitSettingsDialog.class.getSimpleName());
        // The expected 12-hour state is the opposite of the current one, read before the toggle
        // flips it.
        boolean twelveHours = !WeatherUtils.is12HourFormat(app);
        units.getView().findViewById(R.id.tg_temperature).performClick();
        units.getView().findViewById(R.id.tg_time_format).performClick();
        // The list positions are checked only through the page texts below: wind in m/s, pressure
        // in inHg, precipitation in in, and a date ending in a yyyy-MM-dd shape.
        pick(units, R.id.rl_distance_format, 2);
        pick(units, R.id.rl_pressure_format, 1);
        pick(units, R.id.rl_precipitation_format, 1);
        pick(units, R.id.rl_date_format, 8);
        // Cleared just before Done, so the next started service can only come from Done.
        shadowOf(app).clearStartedServices();
        units.getView().findViewById(R.id.btn_done).performClick();
        AppHost.settle(500);

        // Done saves and dismisses; the main screen stays, with no exit dialog.
        assertTrue(units.isRemoving() || !units.isAdded());
        assertFalse(main.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(WeatherUtils.isFahrenheit(app));
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && WidgetProvider_4x1.class.getName().equals(i.getComponent().getClassName())));

        for (int position = 1; position <= 2; position++) {
            View view = pages[2 - position].getView();
            WeatherEntity entity = cached(position);
            // In Fahrenheit the page shows the cached temperature rounded but not converted,
            // consistent with the cached data being Fahrenheit.
            assertEquals(String.valueOf(Math.round(entity.getCurrently().getTemperature())), text(view, R.id.tvTemperature));
            assertEquals("F", text(view, R.id.tvTypeTemperature));
            assertTrue(text(view, R.id.tvWind), text(view, R.id.tvWind).contains(app.getString(R.string.distance_ms)));
            assertTrue(text(view, R.id.tvPressure).endsWith(app.getString(R.string.unit_inHg)));
            assertTrue(text(view, R.id.tvPrecipitation).endsWith(" " + app.getString(R.string.unit_in)));
            // tvHourType holds text only in 12-hour mode.
            assertEquals(twelveHours, !text(view, R.id.tvHourType).isEmpty());
            assertTrue(text(view, R.id.tvDate), text(view, R.id.tvDate).matches(".*\\d{4}-\\d{2}-\\d{2}"));
        }
    }
}
