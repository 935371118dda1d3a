/*
 * Shows a weather radar map in a WebView and steers it by loading JavaScript calls into the page.
 * onCreate reads the saved layer and the intent address, then lets RadarPresenter call showAddress
 * and moveRadarToPosition before setupWebView builds the map URL from the stored coordinates.
 * While a page loads, the WebViewClient hides it behind a progress view and arms a 90-second
 * timeout. After the first finished load it reapplies the metric and position on a timer. Menu
 * choices go through changeLayer, which also sets the matching metric.
 */
package com.weather.forecast.weatherchannel.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.AppSettings;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.radar.RadarType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callbacks.RadarJsInterface;
import callbacks.RadarListener;
import callbacks.RadarView;

import base.BaseActivity;

import radarconfig.RadarTypes;

import widgets.RadarDropMenu;

import app.core.WeatherUtils;

public class RadarActivity extends BaseActivity implements RadarView, RadarListener {
    @BindView(R.id.rl_content_radar)    RelativeLayout rlContentRadar;
    @BindView(R.id.btn_back_radar)      LinearLayout  btnBackRadar;
    @BindView(R.id.tv_address_radar)    TextView      tvAddressRadar;
    @BindView(R.id.tv_type_radar)       TextView      tvTypeRadar;
    @BindView(R.id.iv_drop_menu)        ImageView     ivDropMenu;
    @BindView(R.id.iv_close_radar)      ImageView     ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar) LinearLayout  btnDropMenuRadar;
    @BindView(R.id.view_title_radar)    LinearLayout  viewTitleRadar;
    @BindView(R.id.web_view_radar)      WebView       webViewRadar;
    @BindView(R.id.progressBar)         ProgressBar   progressBar;
    @BindView(R.id.tv_progress)         TextView      tvProgress;
    @BindView(R.id.rl_progress)         RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)    ImageView     btnRadarReload;
    @BindView(R.id.btn_radar_gift)      ImageView     btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)  FrameLayout   frDropMenuRadar;

    private Context context;
    private boolean dropMenuOpen = false;
    private String  addressName;
    private RadarPresenter presenter;

    private RadarDropMenu dropMenu;

    /**
     * Set on the first onPageFinished, so the delayed metric and position setup is scheduled once
     * per activity and not on later loads.
     */
    private boolean pageReady     = false;
    /**
     * Both stay 0 until moveRadarToPosition stores real coordinates; setupWebView and onReload
     * read them, so with no address the map opens at 0,0.
     */
    private double  latitude      = 0d;
    private double  longitude     = 0d;
    private String  layerType     = RadarTypes.DEFAULT_LAYER;
    /**
     * Copied into an ArrayList because setMetricTypes clears and refills it, which the fixed-size
     * Arrays.asList view would reject; each new RadarDropMenu is built from this list.
     */
    private List<String> metricTypes = new ArrayList<>(Arrays.asList(RadarTypes.DEFAULT_METRIC_TYPES));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Binding must follow setContentView so the annotated views exist; ButterKnife fills them
        // through RadarActivity_ViewBinding.
        ButterKnife.bind(this);

        context = this;

        layerType = PreferenceHelper.getRadarType(this);

        readIntentAddress();

        // The presenter starts before setupWebView because its moveRadarToPosition call stores the
        // address coordinates that setupWebView puts into the map URL; swapping the order would
        // open the map at 0,0.
        presenter = new RadarPresenter(context, addressName);
        presenter.attachView(this);
        presenter.start();

        setupWebView();

        tvTypeRadar.setText(RadarTypes.getTypeTitle(context, layerType));
    }

    // Stops a page load that has not finished in time and hides the progress view.
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @OnClick(R.id.btn_back_radar) void onBack() {
        onBackPressed();
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return null;
    }

    @Override
    protected void onDestroy() {
        try {
            // Clears every pending timeout and delayed map step so none runs after destruction;
            // exceptions are swallowed so super.onDestroy always runs.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            webViewRadar.stopLoading();
            presenter.release();
        }
        catch (Exception ignored) { }
        super.onDestroy();
    }

    @OnClick(R.id.btn_radar_reload) void onReload() {
        // Does not refetch the page; it re-sends the stored coordinates and, through
        // moveRadarToPosition, the current layer and metric.
        moveRadarToPosition(latitude, longitude);
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar}) void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @OnClick(R.id.btn_radar_gift) void onShowGift() {

    }

    /**
     * Sets the overlay through the page's global W.store and then the metric for the same layer,
     * so one call switches both.
     */
    void changeLayer(String layerType) {
        StringBuilder builder = new StringBuilder();
        builder.append("W.store.set('overlay', '");
        builder.append(RadarTypes.getOverlayId(layerType));
        builder.append("')");

        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeLayer\n" + builder.toString());

        changeMetric(layerType);
    }

    /**
     * When RadarTypes has no metric value for the layer, no script is sent and the page keeps its
     * current metric.
     */
    void changeMetric(String layerType) {
        String metricValue = RadarTypes.getMetricValue(getContext(), layerType);
        if (metricValue.isEmpty()) return;

        StringBuilder builder = new StringBuilder();
        builder.append("W.overlays." + RadarTypes.getOverlayId(layerType)
                + ".setMetric('");
        builder.append(metricValue);
        builder.append("')");

        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeMetric:\n" + builder.toString());
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setupWebView() {
        // Built from latitude, longitude and layerType as they stand at this moment; RadarTypes
        // supplies the overlay id and a layer-dependent suffix.
        String mapUrl = "https://radar.weatherradar.example/en/apiv2/weather.php?lat=" + latitude
                + "&lng=" + longitude
                + "&overlay=" + RadarTypes.getOverlayId(layerType)
                + RadarTypes.getUrlSuffix(getContext(), layerType)
                + "&application_id=com.weather.forecast.weatherchannel";

        // The type label, menu button and reload button stay hidden until setMetricTypes receives
        // a non-empty list.
        tvTypeRadar.setVisibility(View.GONE);
        btnDropMenuRadar.setVisibility(View.GONE);
        btnRadarReload.setVisibility(View.GONE);

        DebugLog.loge(mapUrl);

        WebSettings webSettings = webViewRadar.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Exposes RadarJsInterface to page scripts under the global name Android; it is added
        // before loadUrl so the first page already sees it.
        webViewRadar.addJavascriptInterface(new RadarJsInterface(this, this),
                "Android");
        webViewRadar.loadUrl(mapUrl);

        try {
            webViewRadar.onResume();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage, for example 42 becomes "42%"; the doubled percent
                    // sign prints a literal one.
                    tvProgress.setText(String.format("%d%%", newProgress));
                }
                catch (Exception ignored) { }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {

            private void moveToPosition() {
                moveRadarToPosition(latitude, longitude);
            }

            // Runs 2.5 s after the first finished load. It sets the temperature metric, then moves
            // to the stored position, which also reapplies the saved layer and its metric. It
            // repeats the move 1.5 s later, about 4 s after the load. It stops early when
            // rlProgress is null.
            private void applyMetricDelayed() {
                if (rlProgress == null) return;

                changeMetric(RadarTypes.LayerType.TEMPERATURE.toString());
                moveRadarToPosition(latitude, longitude);

                handler.postDelayed(() -> moveToPosition(), 1500);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // The handler may not exist yet, for example when onPageStarted skipped an
                    // ignored URL, and the pageReady step below posts to it.
                    if (handler == null) handler = new Handler();
                    handler.removeCallbacks(timeoutTask);
                }
                catch (Exception ignored) { }

                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }

                // The map is set up only once, after the first page load.
                if (!pageReady) {
                    pageReady = true;

                    handler.postDelayed(() -> applyMetricDelayed(), 2500);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Ignored URLs skip the base call, the progress view and the timeout, so they
                // never hide the map.
                if (RadarTypes.isIgnoredUrl(url)) return;

                super.onPageStarted(view, url, favicon);
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);

                scheduleTimeout();
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler,
                                           SslError error) {
                // The default handling cancels the load on certificate errors.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.loge("shouldOverrideUrlLoading: " + url);
                // Returning true keeps the WebView from loading the URL itself; RadarTypes decides
                // for each URL.
                return RadarTypes.shouldOverride(getContext(), url);
            }
        });
    }

    @Override
    public void setMetricTypes(List<String> metricTypeList) {
        // The list object is kept and only its contents replaced; a null argument leaves it empty,
        // which hides the controls.
        metricTypes.clear();
        if (metricTypeList != null) metricTypes.addAll(metricTypeList);

        if (btnDropMenuRadar == null || tvTypeRadar == null) return;
        if (UtilsLib.isEmptyList(metricTypes)) {
            // Visibility changes are posted to the label's UI thread, so this method may be called
            // from other threads.
            tvTypeRadar.post(() -> hideRadarControls());
        }
        else {
            tvTypeRadar.post(() -> showRadarControls());
        }
    }

    private void hideRadarControls() {
        tvTypeRadar.setVisibility(View.GONE);
        btnDropMenuRadar.setVisibility(View.GONE);
        btnRadarReload.setVisibility(View.GONE);
    }

    private void showRadarControls() {
        btnDropMenuRadar.setVisibility(View.VISIBLE);
        tvTypeRadar.setVisibility(View.VISIBLE);
        btnRadarReload.setVisibility(View.VISIBLE);
    }

    @Override
    public void moveRadarToPosition(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            StringBuilder builder = new StringBuilder();
            builder.append("W.maps.setView([");
            builder.append(latitude);
            builder.append(",");
            builder.append(longitude);
            builder.append("])");

            webViewRadar.loadUrl("javascript:" + builder.toString());
            DebugLog.loge("moveRadarToPosition:\n" + builder.toString());
            changeLayer(layerType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAddress(Address address) {
        // A null address throws here, and RadarPresenter's catch then skips the move; the type
        // label is read back from preferences, which onRadarTypeSelected keeps equal to layerType.
        tvAddressRadar.setText(address.getFormatted_address());
        tvTypeRadar.setText(RadarTypes.getTypeTitle(context,
                PreferenceHelper.getRadarType(context)));
    }

    @Override public void onSettingsChanged(AppSettings settings) {

    }

    @Override public void onRadarTypeSelected(RadarType type) {
        dropMenuOpen = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();
        // The assignment updates layerType, so later reloads and moves keep the chosen layer. It
        // is saved as well, so the next opening starts with it.
        PreferenceHelper.setRadarType(context, type.type);
        changeLayer(layerType = type.type);
    }

    @Override public void updateTemperatureUnit() {
        super.updateTemperatureUnit();
        changeMetric(RadarTypes.LayerType.TEMPERATURE.toString());
    }

    private Handler handler;

    private void scheduleTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(timeoutTask);
        // 90 * 1000 = 90,000 ms; removing the earlier post first means only the latest load can be
        // stopped, after 90 seconds.
        handler.postDelayed(timeoutTask, 90 * 1000);
    }

    private void toggleDropMenu() {
        // Only opening needs the network, and closing works offline; when offline a toast is shown
        // and the flag stays false.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        // The assignment flips the flag and the if tests its new value: true opens the menu, false
        // closes it.
        if (dropMenuOpen = !dropMenuOpen) {
            showDropMenu();
        }
        else {
            hideDropMenu();
        }
    }

    @Override public void openUrl(String url) {
        WeatherUtils.openUrl(this, url);
    }

    private void readIntentAddress() {
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            // The main screen shows this address's page when the radar closes.
            setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
        }
    }

    private void hideDropMenu() {
        // Removing the menu view here lets showDropMenu add a fresh RadarDropMenu each time
        // without stacking old ones.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // A new menu is built on every opening from the shared metricTypes list, so it
            // reflects the latest setMetricTypes call, and this activity is passed as its
            // listener.
            dropMenu = new RadarDropMenu(getContext(), metricTypes, RadarActivity.this);
            frDropMenuRadar.addView(dropMenu);
        }
    }
}
