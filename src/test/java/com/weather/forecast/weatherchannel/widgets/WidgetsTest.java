/*
 * Robolectric tests that place each widget provider through the shadowed AppWidgetManager, as a
 * launcher would, and check the drawn views against the forecast cached for each place. setUp
 * marks setup as done and clears both places' requests, but saves no place; tests that need places
 * call savePlaces, which stores Tokyo before Paris. place() reads each provider's
 * appwidget-provider XML to find its initial layout. rows() rebuilds a widget list's
 * RemoteViewsFactory from the adapter intent so its rows can be read. Further tests cover the
 * navigation and refresh buttons, the power-save warning, the empty layout, a failed refresh, the
 * widget guide activity and the widget settings screen, whose switches and opacity the widgets
 * must follow.
 */
package com.weather.forecast.weatherchannel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.WidgetService;
import com.weather.forecast.weatherchannel.widgets.items.WidgetDailyService;
import com.weather.forecast.weatherchannel.widgets.items.WidgetHourlyService;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetSettingActivity;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetsGuideActivity;
import com.weather.forecast.weatherchannel.widget_guide.PagerWidgetGuideItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.net.ServerSocket;

import app.chart.LocationPagerAdapter;
import app.core.BackgroundResources;
import app.core.WeatherUtils;
import app.hourly.HomeFragment;
import app.widget.WidgetHelper;
import app.widget.WidgetSettings;

/** Home-screen widgets, the widget guide and widget settings (jobs J16, J17, J18). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JobQueue.class)
public class WidgetsTest {
    /**
     * Used both as the place name shown on a widget and as the id under which its forecast is
     * cached.
     */
    private static final String TOKYO = "Tokyo, Japan";
    private static final String PARIS = "Paris, France";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow creates the widgets and returns each widget's host view for inspection.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // After setup, with the current location off and two saved places; no request made yet.
        PreferenceHelper.setSetupDone(app, true);
        WidgetHelper.clearRequest(TOKYO);
        WidgetHelper.clearRequest(PARIS);
        // A launcher's host view binds a widget's list adapters on every full update.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    private void savePlaces() {
        Preference.saveAddress(app, AppHost.place(TOKYO, 35.6762, 139.6503));
        Preference.saveAddress(app, AppHost.place(PARIS, 48.8566, 2.3522));
    }

    /** Places a widget as a launcher does, with the initial layout its appwidget-provider names. */
    private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        // The receiver's meta-data holds the resource id of the provider's appwidget-provider XML.
        int xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(xml);
        while (parser.next() != XmlPullParser.START_TAG) ;
        // Read in the Android namespace; it gives 0 if the attribute is absent.
        int layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        int id = shadowOf(manager).createWidget(provider, layout);
        AppHost.settle(200);
        return id;
    }

    private View view(int widget, int id) {
        // Looks inside the view the shadow manager holds for that widget id, which reflects the
        // widget's last update.
        return shadowOf(manager).getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private boolean shown(int widget, int id) {
        return view(widget, id).getVisibility() == View.VISIBLE;
    }

    private void tap(int widget, int id) throws Exception {
        view(widget, id).performClick();
        AppHost.settle(300);
    }

    private WeatherEntity cached(String addressId) {
        return ApplicationModules.getInstants().getWeatherData(app, addressId);
    }

    private static String celsius(double fahrenheit) {
        // Rounds the Fahrenheit value before converting and rounds again after, so a reading of
        // 70.5 is converted as 71.
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(fahrenheit))));
    }

    /** Ages the cached forecast of a place past the widgets' 30 minutes, as if fetched 31 minutes ago. */
    private void ageCache(String addressId) throws Exception {
        JSONObject all = new JSONObject(SharedPreference.getString(app, "com.weather.forecast.weatherchannelWEATHER_DATA", "{}"));
        JSONObject entry = new JSONObject(all.getString(addressId));
        // 31 × 60 × 1000 = 1,860,000 ms, one minute past the widgets' 30-minute limit.
        all.put(addressId, entry.put("updatedTime", System.currentTimeMillis() - 31 * 60 * 1000L).toString());
        SharedPreference.setString(app, "com.weather.forecast.weatherchannelWEATHER_DATA", all.toString());
    }

    /** The rows a launcher lists in a widget's list: from its RemoteViewsService's factory, loaded as the host does. */
    private RemoteViewsService.RemoteViewsFactory rows(int widget, int listId) {
        // The host's remote adapter keeps the service intent. It is read by reflection, since the
        // adapter offers no public getter for it.
        Intent intent = ReflectionHelpers.callInstanceMethod(((GridView) view(widget, listId)).getAdapter(), "getRemoteViewsServiceIntent");
        // The daily list id maps to WidgetDailyService; any other id is treated as the hourly
        // list.
        Class<? extends RemoteViewsService> type = listId == R.id.widget_daily_list ? WidgetDailyService.class : WidgetHourlyService.class;
        RemoteViewsService service = Robolectric.buildService(type, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // onCreate before onDataSetChanged, the order a host calls them in before it asks for
        // rows.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private String rowText(RemoteViewsService.RemoteViewsFactory rows, int position, int id) {
        // Each row comes back as RemoteViews and is inflated against the application before it is
        // read.
        View row = rows.getViewAt(position).apply(app, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void everyWidgetShowsTheServersWeatherAndWidgetServiceKeepsThemCurrent() throws Exception {
        savePlaces();
        // One id slot per provider class, filled in the loop below.
        int[] ids = new int[WidgetHelper.WIDGET_CLASSES.length];
        // The first widget has no forecast yet: placeholders, the spinner and the lists' empty
        // view while WidgetDataService fetches it.
        ids[2] = place(WidgetHelper.WIDGET_CLASSES[2]);
        assertEquals("--", text(ids[2], R.id.tv_temp));
        assertTrue(shown(ids[2], R.id.iv_refresh_widget_animation));
        assertTrue(shown(ids[2], R.id.tv_widget_list_empty));
        assertFalse(shown(ids[2], R.id.widget_daily_list));
        // Once the queued jobs run, the forecast is cached and the first widget redraws with it.
        AppHost.runJobs();
        for (int i = 0; i < ids.length; i++) {
            if (i != 2) ids[i] = place(WidgetHelper.WIDGET_CLASSES[i]);
        }

        WeatherEntity tokyo = cached(TOKYO);
        DataDay today = tokyo.getDaily().getData().get(0);
        for (int i = 0; i < ids.length; i++) {
            String name = WidgetHelper.WIDGET_CLASSES[i].getSimpleName();
            int widget = ids[i];
            assertEquals(name, TOKYO, text(widget, R.id.tv_address_name));
            assertEquals(name, celsius(tokyo.getCurrently().getTemperature()), text(widget, R.id.tv_temp));
            assertEquals(name, celsius(today.getTemperatureMax()), text(widget, R.id.tv_temp_max));
            assertEquals(name, celsius(today.getTemperatureMin()), text(widget, R.id.tv_temp_min));
            assertEquals(name, WeatherUtils.getSummaryText(tokyo.getCurrently().getSummary(), app), text(widget, R.id.tv_summary));
            assertFalse(name, text(widget, R.id.tv_widget_hour).isEmpty());
            assertFalse(name, shown(widget, R.id.iv_refresh_widget_animation));
            // Humidity and wind are checked only on widgets whose class name does not end in "x1".
            if (!name.endsWith("x1")) {
                // Humidity is stored as a fraction and shown as a rounded percentage, so 0.63
                // gives "63%".
                assertEquals(name, Math.round(tokyo.getCurrently().getHumidity() * 100) + "%", text(widget, R.id.tv_humidity));
                assertTrue(name, text(widget, R.id.tv_wind).endsWith(app.getString(R.string.distance_km)));
            }
            // Widgets ending in x3 or x4 carry daily and hourly lists, five rows each. The first
            // row matches today's, or the current hour's, temperature followed by a degree sign.
            if (name.endsWith("x3") || name.endsWith("x4")) {
                RemoteViewsService.RemoteViewsFactory daily = rows(widget, R.id.widget_daily_list);
                assertEquals(name, 5, daily.getCount());
                assertEquals(name, celsius(today.getTemperatureMax()) + "\u00B0", rowText(daily, 0, R.id.tv_item_temp_max));
                RemoteViewsService.RemoteViewsFactory hourly = rows(widget, R.id.widget_hourly_list);
                assertEquals(name, 5, hourly.getCount());
                assertEquals(name, celsius(tokyo.getHourly().getData().get(0).getTemperature()) + "\u00B0",
                        rowText(hourly, 0, R.id.tv_item_temp));
            }
            ImageView background = (ImageView) view(widget, R.id.iv_background_widget);
            // Transparent widgets draw a generated bitmap. The others set a drawable resource,
            // read by reflection and chosen from the current icon.
            if (name.contains("Transparent")) {
                assertTrue(name, background.getDrawable() instanceof BitmapDrawable);
            } else {
                assertEquals(name, BackgroundResources.getWidgetBackgroundDrawable(tokyo.getCurrently().getIcon()),
                        (int) ReflectionHelpers.getField(background, "mResource"));
            }
        }

        // The widgets started WidgetService; each minute it redraws them, here in the new unit.
        Intent started;
        // Skips start requests until WidgetService's; the loop stops at it or at an empty queue,
        // which the assertion rules out.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(WidgetService.class.getName())) ;
        assertNotNull(started);
        Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", app);
        // With WidgetService running and Fahrenheit chosen, a minute tick redraws every widget
        // with the rounded °F value and no unit sign.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.settle(300);
        for (int widget : ids) {
            assertEquals(String.valueOf(Math.round(tokyo.getCurrently().getTemperature())), text(widget, R.id.tv_temp));
        }
    }

    @Test
    public void buttonsStepThroughThePlacesRefreshWarnAndOpenTheApp() throws Exception {
        savePlaces();
        int widget = place(WidgetProvider_4x2.class);
        // Two widgets of the same provider: stepping through places on one must leave the other on
        // Tokyo.
        int other = place(WidgetProvider_4x2.class);
        AppHost.runJobs();

        tap(widget, R.id.iv_next_widget);
        assertEquals(PARIS, text(widget, R.id.tv_address_name));
        assertEquals(TOKYO, text(other, R.id.tv_address_name));
        AppHost.runJobs();
        assertEquals(celsius(cached(PARIS).getCurrently().getTemperature()), text(widget, R.id.tv_temp));
        // Next from Paris, the last place, wraps back to Tokyo, and previous then returns to
        // Paris.
        tap(widget, R.id.iv_next_widget);
        assertEquals(TOKYO, text(widget, R.id.tv_address_name));
        tap(widget, R.id.iv_previous_widget);
        assertEquals(PARIS, text(widget, R.id.tv_address_name));
        assertEquals(TOKYO, text(other, R.id.tv_address_name));

        // Refresh: the spinner over the weather still shown, then the new forecast.
        ageCache(PARIS);
        // The place's fetch time is read after aging, so a reload must raise it.
        long before = cached(PARIS).getUpdatedTime();
        String shownTemp = text(widget, R.id.tv_temp);
        tap(widget, R.id.iv_refresh_widget);
        // During the refresh the button swaps for the spinner, while the place and temperature
        // stay as they were.
        assertTrue(shown(widget, R.id.iv_refresh_widget_animation));
        assertFalse(shown(widget, R.id.iv_refresh_widget));
        assertEquals(PARIS, text(widget, R.id.tv_address_name));
        assertEquals(shownTemp, text(widget, R.id.tv_temp));
        AppHost.runJobs();
        assertTrue(cached(PARIS).getUpdatedTime() > before);
        assertFalse(shown(widget, R.id.iv_refresh_widget_animation));

        // Power-save mode: the warning, and a tap on it explains.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // The widgets react to the power-save broadcast by showing the warning icon; tapping it
        // shows a toast.
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        AppHost.settle(300);
        assertTrue(shown(widget, R.id.iv_widget_warning));
        tap(widget, R.id.iv_widget_warning);
        assertEquals(app.getString(R.string.msg_power_save_mode_is_active), ShadowToast.getTextOfLatestToast());

        // A tap opens the app on the widget's place; the settings button opens widget settings.
        view(widget, R.id.rl_widget).performClick();
        // Tapping the widget starts an activity, and the test launches that intent as
        // MainActivity.
        MainActivity main = (MainActivity) AppHost.launch(shadowOf(app).getNextStartedActivity(), 3000);
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager item is one past the address index, so Paris at index 1 must be item 2. The
        // page's temperature must be filled and the title must read Paris.
        assertEquals(PARIS, ApplicationModules.getAddressList(app).get(pager.getCurrentItem() - 1).getFormatted_address());
        HomeFragment page = (HomeFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertFalse(((TextView) page.getView().findViewById(R.id.tvTemperature)).getText().toString().isEmpty());
        assertEquals(PARIS, ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        // A widget enabled on a phone with an auto-start manager brings up the main screen's warning.
        ShadowBuild.setManufacturer("xiaomi");
        // The widget-enabled broadcast is sent straight to the provider, with the manufacturer set
        // to one that has an auto-start manager.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetProvider_4x2.class));
        AppHost.settle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_warning_auto_start_manager).getVisibility());
        view(widget, R.id.iv_widget_setting).performClick();
        assertTrue(AppHost.launch(shadowOf(app).getNextStartedActivity(), 3000) instanceof AppWidgetSettingActivity);
    }

    @Test
    public void withoutAPlaceAWidgetShowsTheEmptyLayoutThatOpensTheApp() throws Exception {
        // No places were saved, so both widgets draw the location-not-found layout.
        int opaque = place(WidgetProvider_4x3.class);
        int transparent = place(com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_5x2.class);
        for (int widget : new int[]{opaque, transparent}) {
            assertEquals(app.getString(R.string.lbl_location_not_found), text(widget, R.id.tv_location_not_found));
        }
        assertNotNull(view(opaque, R.id.iv_background_widget_empty));
        assertTrue(((ImageView) view(transparent, R.id.iv_background_widget)).getDrawable() instanceof BitmapDrawable);
        tap(opaque, R.id.rl_widget);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the empty widget opens SettingActivity with the widget's id as an extra; −1 is
        // the test's default if the extra is absent.
        assertEquals(opaque, next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void aFailedRefreshKeepsTheWeatherShownAndStopsTheSpinner() throws Exception {
        savePlaces();
        int widget = place(com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_4x2.class);
        AppHost.runJobs();
        ageCache(TOKYO);
        WeatherEntity before = cached(TOKYO);
        String shownTemp = text(widget, R.id.tv_temp);
        // Binds a free port and closes it, so the refresh request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weather.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        tap(widget, R.id.iv_refresh_widget);
        assertTrue(shown(widget, R.id.iv_refresh_widget_animation));
        AppHost.runJobs();
        // After the failure the spinner stops, the old weather stays, and the cached fetch time is
        // unchanged.
        assertFalse(shown(widget, R.id.iv_refresh_widget_animation));
        assertEquals(shownTemp, text(widget, R.id.tv_temp));
        assertEquals(TOKYO, text(widget, R.id.tv_address_name));
        assertEquals(before.getUpdatedTime(), cached(TOKYO).getUpdatedTime());
    }

    @Test
    public void theGuideListsTheWidgetsAndWalksThroughAddingOne() throws Exception {
        ActivityController<AppWidgetsGuideActivity> controller =
                Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup();
        AppWidgetsGuideActivity guide = controller.get();
        RecyclerView list = guide.findViewById(R.id.rv_app_widgets);
        // Sixteen entries in the guide list, the first named with the widget label and "[4x1]" and
        // previewed with the 4x1 image.
        assertEquals(16, list.getAdapter().getItemCount());
        String firstName = ((TextView) list.getChildAt(0).findViewById(R.id.tv_widget_name)).getText().toString();
        assertEquals(app.getString(R.string.lbl_widget) + " [4x1]", firstName);
        assertEquals(R.drawable.widget_preview_4x1, shadowOf(((ImageView) list.getChildAt(0)
                .findViewById(R.id.iv_widget_preview)).getDrawable()).getCreatedFromResId());

        // Round 0 opens the how-to pager from the fourth card, round 1 from the menu item. Both
        // must walk the same four pages.
        for (int round = 0; round < 2; round++) {
            // A card, then the menu, opens the how-to pager; its button steps to the end and closes it.
            if (round == 0) list.getChildAt(3).findViewById(R.id.card_view).performClick();
            else shadowOf(guide).clickMenuItem(R.id.action_widget_guide);
            AppHost.settle(300);
            assertEquals(app.getString(R.string.lbl_how_to_add_widget), guide.getSupportActionBar().getTitle().toString());
            ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
            for (int page = 0; page < 4; page++) {
                assertEquals(page, pager.getCurrentItem());
                assertEquals(app.getString(R.string.lbl_guide_app_widgets_step_0 + page), pageText(pager));
                // The button reads Next on pages 0 to 2 and "OK, got it" on page 3. The click
                // there closes the pager and restores the list and its title.
                assertEquals(app.getString(page == 3 ? R.string.lbl_ok_got_it : R.string.lbl_next),
                        ((TextView) guide.findViewById(R.id.tv_next_guide)).getText().toString());
                guide.findViewById(R.id.ll_next_page).performClick();
                AppHost.settle(300);
            }
            assertEquals(app.getString(R.string.lbl_app_widgets), guide.getSupportActionBar().getTitle().toString());
            assertTrue(list.isShown());
            assertFalse(guide.isFinishing());
        }
        // The pages went with the guide: none is left behind to be restored on a rotation.
        for (Fragment fragment : guide.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof PagerWidgetGuideItem);
        }
        // Recreating the activity, as a rotation does, restores its state with no page fragment to
        // bring back.
        controller.recreate();
    }

    private static String pageText(ViewPager pager) {
        // instantiateItem returns the fragment the adapter already holds for the current position,
        // so its view can be read.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.tv_step_description)).getText().toString();
    }

    @Test
    public void eachSettingIsSavedAndTheWidgetsFollow() throws Exception {
        // With the current location on and Tokyo stored as its address, the widgets show Tokyo
        // before any setting changes.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address current = AppHost.place(TOKYO, 35.6762, 139.6503);
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", app);
        int widget = place(WidgetProvider_5x2.class);
        int transparent = place(com.weather.forecast.weatherchannel.widgets.transparent.WidgetTransparentProvider_4x1.class);
        AppHost.runJobs();
        assertEquals(TOKYO, text(widget, R.id.tv_address_name));
        assertTrue(shown(widget, R.id.tv_widget_date));
        assertTrue(shown(widget, R.id.iv_widget_setting));

        Activity settings = AppHost.launch(new Intent(app, AppWidgetSettingActivity.class), 500);
        // Each switch is tapped once, flipping it from its default.
        for (String sw : new String[]{"switch_show_setting_on_widget", "switch_open_calendar", "switch_open_alarm",
                "switch_show_current_location", "switch_show_date_time"}) {
            AppHost.tap(settings, sw);
        }
        AppHost.settle(500);
        // After the flips, the settings button is hidden, date and time taps open the calendar and
        // alarms, and the place name and date/time are hidden.
        assertFalse(WidgetSettings.isShowSettingOnWidget(app));
        assertTrue(WidgetSettings.isCalendarOnDateClick(app));
        assertTrue(WidgetSettings.isAlarmOnTimeClick(app));
        assertFalse(WidgetSettings.isShowLocationName(app));
        assertFalse(WidgetSettings.isShowDateTime(app));
        for (int w : new int[]{widget, transparent}) {
            assertFalse(shown(w, R.id.iv_widget_setting));
            // With the name hidden, the current-location label appears instead of Tokyo.
            assertEquals(app.getString(R.string.txt_current_location), text(w, R.id.tv_address_name));
            assertFalse(shown(w, R.id.tv_widget_date));
            assertFalse(shown(w, R.id.tv_widget_hour));
        }
        tap(widget, R.id.tv_widget_date);
        // The date, though hidden, still opens an ACTION_VIEW activity, and the hour opens the
        // alarms list.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        tap(widget, R.id.tv_widget_hour);
        assertEquals("android.intent.action.SHOW_ALARMS", shadowOf(app).getNextStartedActivity().getAction());

        // Opacity: the preview follows the bar; Apply saves it and redraws the transparent widgets.
        Object bitmapBefore = ((BitmapDrawable) ((ImageView) view(transparent, R.id.iv_background_widget)).getDrawable()).getBitmap();
        AppHost.tap(settings, "rl_change_opacity");
        AppHost.settle(300);
        SeekBar bar = settings.findViewById(R.id.seek_bar_opacity);
        bar.setProgress(60);
        // Progress 60 sets the preview's alpha to 0.6, so the bar works in percent.
        assertEquals(0.6f, settings.findViewById(R.id.iv_background_preview).getAlpha(), 0.001f);
        AppHost.tap(settings, "btn_apply");
        AppHost.settle(300);
        assertEquals(0.6f, WidgetSettings.getOpacity(app), 0.001f);
        assertEquals(app.getString(R.string.msg_set_opacity_successfully), ShadowToast.getTextOfLatestToast());
        // Apply saves 0.6, shows the success toast and redraws the transparent widget with a new
        // bitmap.
        assertNotEquals(bitmapBefore, ((BitmapDrawable) ((ImageView) view(transparent, R.id.iv_background_widget)).getDrawable()).getBitmap());
    }
}
