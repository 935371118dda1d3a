/*
 * Checks the radar screen reached from the main screen's drawer. It covers the page URL loaded for
 * the place at the current pager position, the JavaScript pushed into that page, the layer menu,
 * reload, link handling and the result returned to the main screen. RecordingWebView replaces the
 * WebView shadow for this class, so every loadUrl call lands in one static list. Before an action,
 * tests note the list's size and then read sentAfter that size to get only what the action sent.
 * setupDone leaves a main screen in °F with Tokyo saved, and openRadar picks a page and builds
 * RadarActivity from the intent the drawer started.
 */
package com.weather.forecast.weatherchannel.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weather.forecast.weatherchannel.AppHost;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.activities.SettingActivity;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import callbacks.RadarJsInterface;

/** Radar (job J15): the drawer's radar entry, the radar page's URL and the JavaScript sent to it, the layer menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A WebView that keeps every URL loaded into it, javascript: ones included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView in the run, so setUp clears it; positions in it only
         * mean something within one test.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Still calls the shadow's loadUrl, so getLastLoadedUrl keeps working for the page URL
            // checks.
            super.loadUrl(url);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Cleared before each test because the static list outlives test instances.
        RecordingWebView.loaded.clear();
    }

    /** Fresh install in °F with Tokyo saved: the main screen with its start-up dialog closed. */
    private MainActivity setupDone() throws Exception {
        Address tokyo = new Address("Tokyo, Japan", false);
        tokyo.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
        Preference.saveAddress(app, tokyo);
        Activity setup = AppHost.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SettingActivity.class), 2000);
        // This toggle tap is what makes the later scripts and the Tokyo URL carry °F.
        AppHost.tap(setup, "tgTemperature_setting");
        AppHost.tap(setup, "tvDone");
        MainActivity main = (MainActivity) AppHost.follow(4000);
        // Dismissed so later ShadowDialog reads and drawer taps start with no start-up dialog
        // open.
        ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    /** The drawer's radar entry for the page at that pager position, and the radar screen it starts. */
    private static ActivityController<RadarActivity> openRadar(MainActivity main, int page) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
        // The entry takes its place from the pager's current item, so the item is set before the
        // tap.
        AppHost.tap(main, "tv_radar_nav");
        AppHost.settle(200);
        // The drawer only records the intent; building the activity from it with setup() runs it
        // through create, start and resume.
        return Robolectric.buildActivity(RadarActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Taps a view of the radar screen; its ButterKnife clicks take one at a time. */
    private static void tap(Activity activity, String idName) throws InterruptedException {
        AppHost.tap(activity, idName);
        AppHost.settle(50);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> sentAfter(int count) {
        // Copied so that later loads do not change the returned list; count must not exceed the
        // list size, or subList throws.
        return new ArrayList<>(RecordingWebView.loaded.subList(count, RecordingWebView.loaded.size()));
    }

    private static List<String> js(String... scripts) {
        List<String> list = new ArrayList<>();
        // Prefixes the javascript: scheme that the screen uses when it sends scripts through
        // loadUrl.
        for (String script : scripts) list.add("javascript:" + script);
        return list;
    }

    private static String setView(Address address) {
        // Builds the expected map move from the address's coordinates; Java's double-to-string
        // form, such as 35.6762, must match what the screen writes.
        return "W.maps.setView([" + address.getGeometry().getLocation().getLat() + ","
                + address.getGeometry().getLocation().getLng() + "])";
    }

    @Test
    public void radarPageForEachLocationWithTheChosenLayerKept() throws Exception {
        MainActivity main = setupDone();
        // openRadar(main, 1) below is expected to show this first saved address, while position 2
        // shows Tokyo.
        Address current = ApplicationModules.getAddressList(app).get(0);
        ActivityController<RadarActivity> controller = openRadar(main, 1);
        RadarActivity radar = controller.get();
        WebView web = radar.findViewById(R.id.web_view_radar);
        assertEquals(current.getFormatted_address(), text(radar, R.id.tv_address_radar));
        assertEquals(app.getString(R.string.lbl_radar_type_radar), text(radar, R.id.tv_type_radar));
        // This first page carries overlay=radar and no metric parameter, unlike the Tokyo page
        // later, which has overlay=temp and a metric.
        String page = "https://radar.weatherradar.example/en/apiv2/weather.php?lat=" + current.getGeometry().getLocation().getLat()
                + "&lng=" + current.getGeometry().getLocation().getLng() + "&overlay=radar&application_id=com.weather.forecast.weatherchannel";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The page calls into the app through the object registered as Android; the test calls its
        // methods directly in the page's place.
        RadarJsInterface bridge = (RadarJsInterface) shadowOf(web).getJavascriptInterface("Android");

        // The page loads: progress, then the map moved to the place with the temperature in °F.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_progress).getVisibility());
        // A progress value of 42 is shown as the text 42%.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 42);
        assertEquals("42%", text(radar, R.id.tv_progress));
        client.onPageFinished(web, page);
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        // Marks the list size so that only scripts sent after the page finished are compared.
        int sent = RecordingWebView.loaded.size();
        // The 4200 ms wait covers the delayed sends: the metric once, then setView and the overlay
        // twice each, in that order.
        AppHost.settle(4200);
        assertEquals(js("W.overlays.temp.setMetric('°F')", setView(current), "W.store.set('overlay', 'radar')",
                setView(current), "W.store.set('overlay', 'radar')"), sentAfter(sent));

        // The page's layers show the controls; the menu lists them and switches to the one chosen.
        assertEquals(View.GONE, radar.findViewById(R.id.btn_radar_reload).getVisibility());
        // Three layer names make three menu rows; reload and the menu button stay hidden until
        // such a list arrives.
        bridge.setMetricTypes("[\"radar\",\"temp\",\"wind\"]");
        AppHost.settle(100);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.btn_radar_reload).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.btn_drop_menu_radar).getVisibility());
        tap(radar, "iv_drop_menu");
        ViewGroup menu = (ViewGroup) ((ViewGroup) radar.findViewById(R.id.fr_drop_menu_radar)).getChildAt(0);
        assertEquals(3, menu.getChildCount());
        sent = RecordingWebView.loaded.size();
        // Row 2 is wind, the third name in the list; choosing it closes the menu and sends the
        // overlay first, then that layer's metric.
        menu.getChildAt(2).performClick();
        assertEquals(app.getString(R.string.lbl_radar_type_wind), text(radar, R.id.tv_type_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals("javascript:W.store.set('overlay', 'wind')", sentAfter(sent).get(0));
        // Only the start is fixed, because the test does not pin the wind unit.
        assertTrue(sentAfter(sent).get(1).startsWith("javascript:W.overlays.wind.setMetric('"));
        tap(radar, "iv_drop_menu");
        menu = (ViewGroup) ((ViewGroup) radar.findViewById(R.id.fr_drop_menu_radar)).getChildAt(0);
        // Row 1 is temp, which reload and the second radar screen then use.
        menu.getChildAt(1).performClick();

        // Reload sends the place and the layer again.
        sent = RecordingWebView.loaded.size();
        tap(radar, "btn_radar_reload");
        // Reload sends the place, then the current temp overlay, then its °F metric.
        assertEquals(js(setView(current), "W.store.set('overlay', 'temp')", "W.overlays.temp.setMetric('°F')"), sentAfter(sent));

        // Links leave through the browser; the radar page's own stay in the view.
        bridge.openUrl("https://weather.example/story");
        // A link passed to openUrl starts an activity whose data is that same address.
        assertEquals("https://weather.example/story", shadowOf(radar).getNextStartedActivity().getDataString());
        // false keeps the radar site's own pages in the WebView; true hands any other host to an
        // outside ACTION_VIEW activity, checked next.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://radar.weatherradar.example/en/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(radar).getNextStartedActivity().getAction());

        // An empty layer list hides the controls again.
        bridge.setMetricTypes("[]");
        AppHost.settle(100);
        assertEquals(View.GONE, radar.findViewById(R.id.btn_radar_reload).getVisibility());

        // Back closes, handing the main screen the place whose page to show.
        tap(radar, "btn_back_radar");
        assertTrue(radar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
        // Back finishes with RESULT_OK and the place's formatted address under ADDRESS_NAME.
        assertEquals(current.getFormatted_address(), shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        controller.pause().stop().destroy();
        // The result is handed to the main screen by hand, with the radar intent as the request.
        shadowOf(main).receiveResult(radar.getIntent(), shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        // The main screen then shows the returned place in its title.
        assertEquals(current.getFormatted_address(), ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());

        // The second place opens with the layer chosen last; closed before the page is set up, it sends nothing more.
        ActivityController<RadarActivity> secondController = openRadar(main, 2);
        RadarActivity second = secondController.get();
        assertEquals("Tokyo, Japan", text(second, R.id.tv_address_radar));
        // The temp layer chosen on the first radar screen is kept, and the URL below carries it
        // along with metric=%C2%B0F, the URL-encoded °F.
        assertEquals(app.getString(R.string.lbl_radar_type_temperature), text(second, R.id.tv_type_radar));
        WebView secondWeb = second.findViewById(R.id.web_view_radar);
        String tokyoPage = "https://radar.weatherradar.example/en/apiv2/weather.php?lat=35.6762&lng=139.6503&overlay=temp&metric=%C2%B0F"
                + "&application_id=com.weather.forecast.weatherchannel";
        assertEquals(tokyoPage, shadowOf(secondWeb).getLastLoadedUrl());
        shadowOf(secondWeb).getWebViewClient().onPageFinished(secondWeb, tokyoPage);
        // Destroyed right after the page finished, before the delayed scripts would go out; the
        // empty list after 4200 ms shows that none are sent once the screen is gone.
        secondController.pause().stop().destroy();
        sent = RecordingWebView.loaded.size();
        AppHost.settle(4200);
        assertEquals(0, sentAfter(sent).size());
    }

    @Test
    public void offlineTheLayerMenuStaysClosedWithTheNetworkMessage() throws Exception {
        MainActivity main = setupDone();
        RadarActivity radar = openRadar(main, 1).get();
        WebView web = radar.findViewById(R.id.web_view_radar);
        ((RadarJsInterface) shadowOf(web).getJavascriptInterface("Android")).setMetricTypes("[\"radar\",\"temp\"]");
        AppHost.settle(100);
        // The network goes off after the layers arrived, so the controls are showing when the menu
        // is tapped.
        AppHost.setOnline(false);
        tap(radar, "iv_drop_menu");
        // Offline, the menu stays hidden and a toast shows the network message instead.
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }
}
