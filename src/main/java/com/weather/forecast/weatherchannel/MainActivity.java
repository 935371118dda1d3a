/*
 * Runs the main weather screen: a pager of saved addresses that always ends with one advertisement
 * entry, plus a toolbar, a navigation drawer, a splash overlay and the lock and temperature
 * controls. Startup runs in a fixed order: onCreate builds the views and the IP location detector,
 * then starts consent gathering. Once consent allows ads, initOpa loads the open-app ad, and
 * onAdOPACompleted finally runs the one-time checks in onAdsReady for lock screen, promotion,
 * overlay permission and location permission. Location comes either from CurrentLocationProvider
 * or from the IP detector, whose replies arrive in onResult and onError. Each path refills the
 * shared addressList in place and then rebuilds or notifies the pager. Broadcast receivers for
 * connectivity, locale, minute ticks, location and lock changes are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.weather.forecast.weatherchannel;

import app.chart.LocationPagerAdapter;

import app.ads.banner.BannerAdWrapper;
import adformat.InterstitialAdHelper;

import app.resource.ids.AdManager;
import app.resource.ids.AdsManager;
import app.resource.ids.ConsentForm;
import app.resource.ids.ConsentListener;
import ads.ConsentStatus;

import app.utils.AdViewUtils;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.auto.link.textview.AutoLinkMode;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.auto.link.textview.AutoLinkTextView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.FormError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.activities.MyLocationActivity;
import com.weather.forecast.weatherchannel.custom.CustomViewPager;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.fragments.NavigationDrawerFragment;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;
import com.weather.forecast.weatherchannel.models.LocationNetwork;
import com.weather.forecast.weatherchannel.models.OPAStatus;
import com.weather.forecast.weatherchannel.radar.RadarActivity;
import com.weather.forecast.weatherchannel.service.CheckScreenStateService;
import com.weather.forecast.weatherchannel.service.LocationService;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;
import com.weather.forecast.weatherchannel.service.WidgetService;
import com.weather.forecast.weatherchannel.weather.indicator.CirclePageIndicator;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetSettingActivity;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetsGuideActivity;

import ads.config.AdDebugPrefs;
import ads.config.AppConfig;

import consent.AdConsent;

import events.AddressChangeEvent;
import events.InterstitialLoadingEvent;

import exit.ExitAdHelper;

import flags.AdsFlags;

import app.hourly.DailyForecastFragment;
import app.hourly.HourlyDetailFragment;
import app.hourly.HourlyWeatherFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launch.LaunchHelper;

import listener.LockListener;
import listener.SingleClickListener;

import app.location.CurrentLocationProvider;
import app.location.LocationCallback;

import app.presenter.LocationDetector;
import app.presenter.RequestType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pager.PageChangeListener;

import prefs.PermissionPrefs;

import app.state.AppState;

import app.core.DeviceUtils;
import app.core.LanguageUtils;
import app.core.NotificationScheduler;
import app.core.PermissionHelper;
import app.core.PlaceCache;
import utils.StoreUtils;
import app.core.WeatherUtils;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationCallbacks, ActivityCompat.OnRequestPermissionsResultCallback, LockListener, InterstitialAdHelper.InterstitialListener {

    /**
     * The screen most recently created, set in onCreate; onDestroy does not reset it.
     */
    public static MainActivity instance;
    /**
     * Set in init from the fragment manager; static so that other screens can reach the drawer,
     * and null-checked here before most uses.
     */
    public static NavigationDrawerFragment navigationFragment;
    private PageChangeListener pagerListener;
    private CirclePageIndicator pageIndicator;
    public DailyForecastFragment dailyForecastFragment;
    public HourlyDetailFragment hourlyDetailFragment;
    public HourlyWeatherFragment hourlyWeatherFragment;
    private Toolbar toolbar;
    private LinearLayout titleLayout, locationLayout, lockLayout;
    private RelativeLayout optionLayout;
    private ToggleButton temperatureToggle;
    private TextView titleView, lockTextView;
    private ImageView locationIcon, giftIcon, lockIcon, backgroundImage;
    private View splashView;
    private Context appContext;
    private CustomViewPager viewPager;
    private LocationPagerAdapter pagerAdapter;

    // Dialog
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog, networkDialog;
    private MaterialDialog newsPermissionDialog, proVersionDialog, locationDialog;

    @BindView(R.id.fr_bottom_banner)
    ViewGroup frBottomBanner;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;

    private String formattedAddress, widgetLocation;
    private LockListener lockListener;
    private ConnectivityManager connectivityManager;
    private LocationDetector ipLocationDetector;
    private CurrentLocationProvider currentLocationProvider;
    private InterstitialAdHelper opaAd;
    private BannerAdWrapper bannerAd;
    /**
     * Shared list of pages. Every refill clears it in place, adds the stored addresses and then
     * calls addAdPlaceholder, so the advertisement entry sits last. The pager adapter is built on
     * this list and is told about in-place changes through notifyDataSetChanged.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    public boolean networkError = false;
    /**
     * locationRequested is set when the user taps the location icon, so that the next reload of
     * the address list jumps to page 1. firstSettings mirrors the stored KEY_FIRT_SETTINGS flag
     * and allows the GPS settings prompt only once.
     */
    private boolean currentLocationEnabled, firstSettings = false, locationRequested = false, hasWidget, lockEnabled = false;
    /**
     * Counts returns from detail fragments. maybeShowInterstitial shows the ad at counts 0, 3, 6
     * and so on, which is the 1st, 4th and 7th return.
     */
    private int interstitialCounter = 0;
    public boolean openAppSettingsRequested = false;
    /**
     * Read by HomeFragment when its view is created: true hides its rate button.
     */
    public boolean hideRateButton = false;
    /**
     * Set in onPause and cleared in onResume; updateCurrentPage does nothing while it is true.
     */
    public volatile boolean paused = false;
    // Static, so the screen recreated for the new locale sees the flag its predecessor set.
    public static volatile boolean restartRequested = false;
    /**
     * Cleared in onDestroy, so that late replies from the IP location detector are ignored.
     */
    public volatile boolean active = true;
    /**
     * Set once an interstitial is shown from maybeShowInterstitial.
     */
    public volatile boolean adShown = false;
    /**
     * Runs the exit-ad polling loop; exitAdCheckRunnable sets it to null once the exit ad has
     * finished.
     */
    private Handler delayHandler = new Handler();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy so that onAdsReady skips the dialog and permission checks on a screen that
     * is already gone.
     */
    private boolean destroyed = false;
    /**
     * Consent state. It moves from NONE to REQUESTING while gathering (drawing is held), to
     * UPDATED when the form loads, to SHOWING while a form is on screen, and to GATHERED or
     * TIMEOUT at the end.
     */
    private ConsentStatus consentStatus = ConsentStatus.NONE;
    /**
     * Goes from NONE to LOADING in loadOpaAd and then to COMPLETED; onAdOPACompleted does its
     * one-time work only on the first change to COMPLETED.
     */
    private OPAStatus opaStatus = OPAStatus.NONE;
    /**
     * Set just before a location permission request and cleared at the end of
     * onRequestPermissionsResult.
     */
    boolean permissionRequesting = false;

    /**
     * Fetches the native exit ad and starts loading it early, so that showExitDialog can reuse the
     * same bannerAd later; it runs 2000 ms after initOpa.
     */
    private void loadExitAd() {
        if (AdsFlags.adsEnabled) {
            bannerAd = AdManager.getInstance().getExitNativeAd();
            if (bannerAd != null) {
                bannerAd.loadIfAvailable();
            }
        }
    }

    /**
     * Guards onAdsReady so that its startup checks run at most once for each screen.
     */
    boolean adsInitialized = false;

    /**
     * Counts how often the user cancelled the news overlay dialog while already holding location
     * permission. The count is kept in shared preferences, so it carries across launches.
     */
    private void incrementOverlayCancelCount() {
        int count = SharedPreference.getInt(this, "com.weather.forecast.weatherchannelCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this, "com.weather.forecast.weatherchannelCOUNT_CANCEL_OVERLAY_PERMISSION", count + 1);
    }

    /**
     * True after two cancels: counts 0 and 1 still show the dialog, and at 2 checkNewsPermission
     * turns AdConsent off instead of asking again.
     */
    private boolean isOverlayCancelLimitReached() {
        int count = SharedPreference.getInt(this, "com.weather.forecast.weatherchannelCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    @Override
    public synchronized void goBack() {
        onBack();
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return frBottomBanner;
    }

    /**
     * Registers the application instance and, in test mode, marks this device as a test device for
     * ad requests. If consent already allows ads, the status becomes GATHERED and the open-app ad
     * is preloaded at once; otherwise consent gathering starts and the ad waits for it. It must
     * run after init, because the consent path uses splashView.
     */
    private void initMobileAds() {
        Application application = getApplication();
        BaseApplication.setInstance((BaseApplication) application);

        if (AdsFlags.testMode) {
            final String deviceId = UtilsLib.getDeviceId(this);
            List<String> testDeviceIds = Collections.singletonList(deviceId);
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        if (ConsentForm.getInstance(application).canRequestAds()) {
            DebugLog.loge("initializeMobileAdsSdk immediate");
            consentStatus = ConsentStatus.GATHERED;
            initOpa(true);
        } else {
            requestConsent();
        }
    }

    /**
     * Selects the first page whose address matches, ignoring case. The page index is the list
     * index plus one, so a match at index 0 selects page 1. With no match, or before the pager
     * exists, nothing changes.
     */
    private void selectAddress(String location) {
        if (viewPager == null)
            return;

        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getFormatted_address().equalsIgnoreCase(location)) {
                viewPager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    /**
     * Sets REQUESTING, which holds back drawing until a consent callback changes the status. In
     * test mode the stored debug geography is applied before gathering starts.
     */
    private void requestConsent() {
        setWaitingForConsent();
        if (AdsFlags.testMode) {
            ConsentForm.setDebugGeography(AdDebugPrefs.getDebugGeography(this));
        }
        ConsentForm.getInstance(getApplication())
                .gatherConsent(this, new ConsentListener() {
                    // Runs when a shown consent form closes or fails. The status becomes GATHERED
                    // before onConsentCompleted, so the ads load according to the consent just
                    // given.
                    private void handleFormError(FormError formError) {
                        if (formError != null) {
                            DebugLog.loge("Show form error: " + formError.getMessage());
                        }
                        consentStatus = ConsentStatus.GATHERED;
                        onConsentCompleted();
                    }

                    // If the form cannot be shown, startup goes on without the open-app ad by
                    // ending the ad phase.
                    private void showConsentForm(ConsentForm form) {
                        boolean formShowing = form.showForm(MainActivity.this, this::handleFormError);
                        if (formShowing) {
                            consentStatus = ConsentStatus.SHOWING;
                        } else {
                            onAdOPACompleted();
                        }
                    }

                    // On a timeout the open-app ad is skipped. TIMEOUT still counts as finished
                    // for maybeShowConsentForm, so the form can appear later from onResume.
                    @Override
                    public void onConsentTimeout() {
                        DebugLog.loge("consentTimeout");
                        consentStatus = ConsentStatus.TIMEOUT;
                        onAdOPACompleted();
                    }

                    @Override
                    public void onConsentFormLoaded(ConsentForm form) {
                        DebugLog.loge("consentFormLoaded" +
                                "\nmConsentStatus: " + consentStatus +
                                "\nisRequestLocationDialogShowing: " + isLocationDialogShowing() +
                                "\nisWeatherNewsPermissionDialogShowing: " + isNewsPermissionDialogShowing());
                        // A form is already on screen, so a second load is ignored.
                        if (consentStatus == ConsentStatus.SHOWING) return;

                        // Leaving REQUESTING releases the pre-draw hold, and the splash is shown
                        // so that the first frame drawn is the splash and not bare content.
                        if (consentStatus == ConsentStatus.REQUESTING) {
                            consentStatus = ConsentStatus.UPDATED;
                            showSplashView();
                        }

                        // The form is shown only on a resumed screen with no location or news
                        // dialog open, and it is posted to the main thread. Otherwise startup goes
                        // on, and maybeShowConsentForm retries later from onResume or the dialog
                        // handlers.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                                && !isLocationDialogShowing() && !isNewsPermissionDialogShowing()) {
                            mainHandler.post(
                                    () -> showConsentForm(form));
                        } else {
                            onAdOPACompleted();
                        }
                    }

                    @Override
                    public void onConsentGatheringComplete(FormError formError) {
                        DebugLog.loge("consentGatheringComplete");
                        // Still REQUESTING means no form was loaded, so the splash is shown before
                        // the ads decide whether it stays.
                        if (consentStatus == ConsentStatus.REQUESTING) {
                            showSplashView();
                        }
                        // onConsentCompleted reads the status before it changes, so a REQUESTING
                        // status still counts as allowing the open-app ad to be preloaded.
                        onConsentCompleted();
                        // A form that is still showing keeps SHOWING, so onAdsReady and
                        // maybeShowConsentForm keep waiting.
                        if (consentStatus != ConsentStatus.SHOWING) {
                            consentStatus = ConsentStatus.GATHERED;
                        }
                    }
                });
    }

    /**
     * Creates the open-app ad with this screen as its listener. When the ad manager allows it, the
     * splash is shown, a sticky loading event is posted and loading starts; otherwise the ad phase
     * ends at once. Because consent can finish after onResume has already run, a resumed state is
     * passed to the ad here.
     */
    private void loadOpaAd() {
        opaAd = AdManager.getInstance().createOpenAppAd(this, this);
        if (opaAd != null && AdsManager.getInstance().canShowOpenAd()) {
            showSplashView();
            opaStatus = OPAStatus.LOADING;
            setInterstitialLoading(true);
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                opaAd.onResume();
            }
            opaAd.prepare();
            opaAd.setLoadingBackground(R.drawable.bg4);
            opaAd.load();
        } else {
            onAdOPACompleted();
        }
    }

    /**
     * Fills the pager list from storage. Offline, it only shows the network dialog. Online with
     * current location on, it starts an IP lookup with a progress dialog when the stored current
     * address has no coordinates; this is why onCreate creates ipLocationDetector before init.
     */
    private void loadAddressesAndLocate() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        addAdPlaceholder(addressList);

        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        boolean networkConnected = WeatherUtils.isNetworkConnected(this);
        if (!networkConnected) {
            showNetworkSettingsDialog();
        } else if (currentLocationEnabled) {
            Address address = ApplicationModules.getCurrentAddress(getContext());
            if (address == null || address.getGeometry() == null) {
                requestCurrentLocation(true);
            }
        }
    }

    /**
     * Loads the exit ad 2000 ms later when ads are on. With ads off it ends the ad phase;
     * onAdOPACompleted only hides the splash if that phase has already finished.
     */
    private void scheduleExitAdLoad() {
        if (AdsFlags.adsEnabled) {
            mainHandler.postDelayed(this::loadExitAd, 2000);
        } else {
            onAdOPACompleted();
        }
    }

    /**
     * Refills the list and, when its first entry is the current-location address without
     * coordinates, detects the location again with a progress dialog.
     */
    private void reloadAddressList() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        addAdPlaceholder(addressList);
        if (!addressList.isEmpty() &&
                addressList.get(0).isCurrentAddress &&
                addressList.get(0).getGeometry() == null) {
            requestCurrentLocation(true);
        }
    }

    /**
     * Builds a new adapter on addressList every time it is called and wires the indicator, whose
     * dot radius is 5 dp (on a density of 2.0 that is 10 px). With at least two entries, a real
     * address plus the advertisement, it opens on page 1; with only the advertisement it refreshes
     * page 0. Any exception is caught and left unhandled.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);

            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(density * 5.0F);
            pagerListener = new PageChangeListener(viewPager, pagerAdapter);
            pageIndicator.setOnPageChangeListener(pagerListener);
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            // The title comes from the first list entry, which is the advertisement entry when no
            // address is saved.
            setToolbarTitle(addressList.get(0).getFormatted_address());

            if (addressList.size() == 1) {
                pagerAdapter.updatePage(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted as a sticky event, so subscribers that register later still receive the latest
     * loading state from EventBus.
     */
    private void setInterstitialLoading(boolean loading) {
        InterstitialLoadingEvent event = new InterstitialLoadingEvent(AddressChangeEvent.INTERSTITIAL_LOADING);
        event.setLoading(loading);
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Sets the open-app ad unit and its backup unit. It then either preloads that ad or ends the
     * ad phase, and in both cases shows the bottom banner and schedules the exit-ad load. It does
     * nothing when there is no Application.
     */
    private void initOpa(boolean preloadOpa) {
        Application application = getApplication();
        if (application != null) {
            //Init Open App Ad id
            DebugLog.loge("initializeMobileAdsSdk - initOPA: " + preloadOpa);

            AdManager.getInstance().init(application)
                    .setOpenAdUnitId(AppConfig.getInstance().getOpenAdUnitId())
                    .setOpenAdBackupUnitId(AppConfig.getInstance().getOpenAdBackupUnitId());
            if (preloadOpa) {
                loadOpaAd();
            } else {
                onAdOPACompleted();
            }
            showBannerAds(getBannerContainer());
            scheduleExitAdLoad();
        }
    }

    /**
     * Reads the system location mode; if the setting is missing, the mode stays 0 and counts as
     * off. The result is true only for high-accuracy mode, so battery-saving or device-only modes
     * return false.
     */
    public boolean isLocationModeOn() {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF
                && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    /**
     * Checks only the GPS provider; a device that has only network location on still returns
     * false.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isEnabled);

        return isEnabled;
    }

    /**
     * Does nothing until the open-app ad has loaded. Once it is shown, the gift icon is hidden so
     * it cannot be tapped again.
     */
    public void showOpenAppAd() {
        if (opaAd != null && opaAd.isLoaded()) {
            opaAd.show(this);
            giftIcon.setVisibility(View.GONE);
        }
    }

    private boolean isLocationDialogShowing() {
        return locationDialog != null && locationDialog.isShowing();
    }

    /**
     * Shows the privacy options form only for non-premium users who need it, with no location or
     * news dialog open, and only after gathering has ended as TIMEOUT, GATHERED or UPDATED.
     * onResume, the permission results and the location dialog handlers all call it, so each
     * finished prompt gives it another chance.
     */
    private void maybeShowConsentForm() {
        if (!AdsManager.getInstance().isPremiumUser()
                && ConsentForm.getInstance(this).isPrivacyOptionsRequired()
                && !isNewsPermissionDialogShowing()
                && !isLocationDialogShowing()
                && consentStatus != ConsentStatus.SHOWING
                && (consentStatus == ConsentStatus.TIMEOUT || consentStatus == ConsentStatus.GATHERED || consentStatus == ConsentStatus.UPDATED)) {
            boolean formShowing = ConsentForm.getInstance(this).showForm(this, this::onConsentFormError);
            if (formShowing) {
                consentStatus = ConsentStatus.SHOWING;
            }
        }
    }

    /**
     * Runs when the privacy options form closes. If ads are allowed, initOpa(false) reloads the
     * banner and exit ad without preloading an open-app ad, because the ad phase usually ended
     * already.
     */
    private void onConsentFormError(FormError formError) {
        if (formError != null) {
            DebugLog.loge("Show form error: " + formError.getMessage());
        }
        consentStatus = ConsentStatus.GATHERED;
        if (AdsManager.getInstance().canRequestAds()) {
            initOpa(false);
        }
    }

    public boolean isNewsPermissionDialogShowing() {
        return newsPermissionDialog != null && newsPermissionDialog.isShowing();
    }

    /**
     * Cannot be dismissed by tapping outside. Settings opens system location settings with request
     * code 116, and Cancel falls back as onLocationDialogCancel decides. A failure to show the
     * dialog is only logged.
     */
    public void showGpsSettingsDialog() {
        // Dialog request GPS On
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, (d, w) -> this.onLocationSettingsClick(d, w));
        builder.setNegativeButton(R.string.button_cancel, (d, w) -> this.onLocationDialogCancel(d, w));
        builder.setCancelable(false);
        try {
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when it actually shows the dialog. It returns false when background
     * location should not be requested, when both permissions are held, when the user chose never
     * to be asked again, or when the dialog is already open. Callers then show the consent form
     * themselves. In the US region the text gains the partners and privacy policy keywords as
     * tappable links.
     */
    public boolean showBackgroundLocationDialog(boolean alreadyHasForegroundLocPermission) {
        if (!WeatherUtils.shouldRequestBackgroundLocation(this))
            return false;

        if (PermissionHelper.isBackgroundLocationGranted(this) &&
                new PermissionHelper().hasLocationPermission(this))
            return false;

        if (PreferenceHelper.isLocationPermissionNeverAskAgainSelected(this))
            return false;

        if (isLocationDialogShowing())
            return false;

        AutoLinkTextView message = new AutoLinkTextView(this);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        String contentPopup = getString(R.string.content_request_background_location_popup);

        if (AppConfig.getInstance().isUsRegion()) {
            String txt1 = getString(R.string.content_request_background_location_popup_us_1);
            String weatherCuebiqPartner = getString(R.string.lbl_partners);
            String privacyPolicy = getString(R.string.lbl_privacy_policy);

            contentPopup = txt1 + " " + getString(R.string.lbl_share_location_data_description_1) + " " + weatherCuebiqPartner + " "
                    + getString(R.string.lbl_share_location_data_description_2) + " " + privacyPolicy + ". "
                    + getString(R.string.lbl_share_location_data_description_3);

            AutoLinkMode autoLinkMode = AutoLinkMode.MODE_CUSTOM;
            message.setAutoLinkModes(autoLinkMode);
            message.setBoldAutoLinkModes(autoLinkMode);
            message.enableUnderline();
            message.setCustomModeColor(ContextCompat.getColor(this, R.color.blue));

            message.addCustomKeyword(weatherCuebiqPartner);
            message.addCustomKeyword(privacyPolicy);
            message.setAutoLinkOnClickListener((autoLinkMode1, matchedText) -> {
                this.onPrivacyLinkClick(weatherCuebiqPartner, autoLinkMode1, matchedText);
            });
        }

        message.setText(contentPopup);
        locationDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .title(R.string.title_request_location_popup)
                .customView(message, true)
                .negativeText(R.string.action_do_not_allow)
                .onNegative((d, w) -> {
                    // Deny
                    this.onLocationDenied(alreadyHasForegroundLocPermission, d, w);

                })
                .positiveText(R.string.action_allow)
                .onPositive((d, w) -> {
                    // Allow
                    this.onLocationAllowed(alreadyHasForegroundLocPermission, d, w);
                })
                .build();
        locationDialog.show();
        return true;
    }

    /**
     * Builds the dialog at most once for each screen, because the field stays set after the first
     * build. OK and No thanks both store the disable flag; Later stores nothing, so the launch
     * counter in checkProVersionPrompt keeps running.
     */
    public void showProVersionDialog() {
        if (proVersionDialog != null)
            return;
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((d, w) -> this.onProVersionAccepted(d, w))
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((d, w) -> this.onProVersionDismissed(d, w));
        if (AdsFlags.liteVersion) {
            dialogBuilder.title(R.string.lbl_get_full_version);
        }

        try {
            proVersionDialog = dialogBuilder.build();
            proVersionDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Positive opens the overlay permission settings through registerForResult, and the callback l
     * runs when the user comes back. Negative goes to onNewsPermissionDecided with the same
     * permission flag.
     */
    public void showNewsPermissionDialog(boolean alreadyHasForegroundLocPermission, ActivityResultCallback<ActivityResult> l) {
        newsPermissionDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .onNegative((d, w) -> this.onNewsPermissionDecided(alreadyHasForegroundLocPermission, d, w))
                .positiveText(R.string.lbl_grant).onPositive((d, w) -> this.requestOverlayPermission(l, d, w))
                .build();
        newsPermissionDialog.show();
    }

    /**
     * GONE rather than INVISIBLE, so the toggle's space is freed in the layout.
     */
    public void setTemperatureToggleVisible(boolean visible) {
        if (visible) {
            temperatureToggle.setVisibility(View.VISIBLE);
        } else {
            temperatureToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Warns about low-accuracy mode when GPS is on but the mode is not high accuracy. The provider
     * is created once and reused. A failure falls back to the IP lookup without a progress dialog.
     * A found address reloads the pager, restarts the ongoing notification, updates the drawer and
     * notifies location listeners. A second call while a lookup is running does nothing.
     */
    public void startLocationDetection() {
        if (!isLocationModeOn()) {
            boolean gpsEnable = isGpsEnabled();
            if (gpsEnable) {
                showLowAccuracyDialog();
            }
        }

        if (currentLocationProvider == null) {
            currentLocationProvider = new CurrentLocationProvider(this, new LocationCallback() {
                @Override
                public void onFailure(String errorMsg) {
                    requestCurrentLocation(false);
                }

                @Override
                public void onAddressFound(Address address) {
                    dismissProgressDialog();
                    reloadAddressesFromDb();
                    if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
                        OngoingNotificationService.start(getContext());
                    }
                    if (navigationFragment != null) {
                        navigationFragment.updateCurrentLocation();
                    }
                    WeatherUtils.notifyLocationChanged(getContext());
                }
            });
        }

        if (!currentLocationProvider.isLocating()) {
            currentLocationProvider.locate(getApplicationContext());
        }
    }

    /**
     * Locks the drawer closed while the location screen is open; the result for request code 117
     * unlocks it again.
     */
    public void openMyLocation() {
        startActivityForResult(new Intent(this, MyLocationActivity.class), 117);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Only failed IP location lookups are handled, and only while the screen is alive. If a saved
     * current address already has coordinates, the pager is left alone; otherwise the pager is
     * rebuilt from the stored list and the error is shown as a toast.
     */
    @Override
    public void onError(RequestType requestType, int statusCode, String error) {
        super.onError(requestType, statusCode, error);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (!active) {
                return;
            }

            showNetworkError();
            dismissProgressDialog();

            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            if (currentAddress != null &&
                    currentAddress.getGeometry() != null) {
                return;
            }

            reloadAddressesAndPager();
            UtilsLib.showToast(this, error);
        }
    }

    /**
     * Request code 116 makes onActivityResult try GPS detection again, or the IP lookup if GPS is
     * still off.
     */
    private void onLocationSettingsClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    /**
     * After a tap on the location icon, cancelling falls back to a silent IP lookup; otherwise the
     * location service is started.
     */
    private void onLocationDialogCancel(DialogInterface dialog, int which) {

        if (locationRequested) {
            requestCurrentLocation(false);
        } else {
            LocationService.start(getContext());
        }
        dialog.dismiss();
    }

    private void stopScreenStateService() {
        stopService(new Intent(this, CheckScreenStateService.class));
    }

    /**
     * Any keyword other than the partners label opens the privacy policy page.
     */
    private void onPrivacyLinkClick(String weatherCuebiqPartner, AutoLinkMode matchedAutoLinkMode, String matchedText) {
        if (matchedText.equals(weatherCuebiqPartner)) {
            WeatherUtils.openUrl(this, "https://www.cuebiq.com/privacypolicy");
        } else {
            WeatherUtils.openUrl(this, "https://privacy.example/policy");
        }
    }

    /**
     * Always paired with holdDrawingUntilConsent, so nothing is drawn while consent is unknown.
     */
    private void setWaitingForConsent() {
        DebugLog.loge("waitConsentStatus");
        consentStatus = ConsentStatus.REQUESTING;
        holdDrawingUntilConsent();
    }

    /**
     * The pre-draw listener returns false while the status is REQUESTING, which cancels every
     * frame. The first pass after the status changes removes the listener and lets drawing go on.
     */
    private void holdDrawingUntilConsent() {
        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Hold back drawing while the consent status is still being requested
                if (consentStatus != ConsentStatus.REQUESTING) {
                    DebugLog.loge("The content is ready. Start drawing.");
                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Keeps the advertisement entry last. The first one found is moved to the end, so [A, ad, B]
     * becomes [A, B, ad]; if there is none, a new one labelled with the advertisement string is
     * added. A null argument gets a local list that the caller never sees, and errors are only
     * logged.
     */
    private void addAdPlaceholder(ArrayList<Address> addresses) {
        try {
            if (addresses == null)
                addresses = new ArrayList<>();

            Address adsAddress = null;
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    addresses.remove(i);
                    adsAddress = address;
                    break;
                }
            }

            if (adsAddress != null) {
                addresses.add(adsAddress);
                return;
            }

            addresses.add(new Address(getString(R.string.txt_advertisement), true));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Denying still tries the IP lookup silently. The asked flag is stored only if foreground
     * permission was missing, and then the consent form gets its chance.
     */
    private void onLocationDenied(boolean alreadyHasForegroundlocPermission, MaterialDialog d, DialogAction w) {
        requestCurrentLocation(false);
        if (!alreadyHasForegroundlocPermission) {
            PermissionPrefs.setLocationPermissionAsked(MainActivity.this, true);
        }
        maybeShowConsentForm();
    }

    /**
     * Below Android 10, or without foreground permission, foreground location is requested first.
     * Otherwise the app settings open when the user chose never to be asked again, and the
     * permission is requested directly when not. In every case the share-location-data state is
     * updated afterwards.
     */
    private void onLocationAllowed(boolean alreadyHasForegroundlocPermission, MaterialDialog d, DialogAction w) {
        permissionRequesting = true;
        if (!alreadyHasForegroundlocPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PermissionHelper.getInstance().requestForegroundLocation(getContext());
        } else {
            if (PreferenceHelper.isLocationPermissionNeverAskAgainSelected(getContext())) {
                // Navigate to app settings
                PermissionHelper.openAppSettings(getContext());
            } else {
                // Request permission
                PermissionHelper.requestLocationPermission(this);
            }
        }
        PreferenceHelper.autoChangeShareLocationDataState(getContext());
    }

    public void setLockListener(LockListener lockListener) {
        this.lockListener = lockListener;
    }

    public void setNavigationIconDrawable(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Stores the disable flag before opening the store page, so the promotion never returns once
     * accepted.
     */
    private void onProVersionAccepted(MaterialDialog d, DialogAction w) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", Boolean.TRUE);
        StoreUtils.openProVersion(getContext());
    }

    private void onProVersionDismissed(MaterialDialog d, DialogAction w) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", Boolean.TRUE);
    }

    private void onOpenLocationSettings(MaterialDialog d, DialogAction w) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    /**
     * Drops the pending location-icon request, so later reloads do not jump to page 1.
     */
    private void onGpsCancel(MaterialDialog d, DialogAction w) {
        locationRequested = false;
        dismissProgressDialog();
    }

    /**
     * Hides both auto-start warnings first, then asks whether widgets are added; the answer comes
     * back to updateAutoStartWarning as forceCheck.
     */
    public void refreshAutoStartWarning() {
        if (ivWarningAutoStartManager != null)
            ivWarningAutoStartManager.setVisibility(View.GONE);
        if (navigationFragment != null) {
            navigationFragment.hideAutoStartWarning();
        }
        WeatherUtils.checkWidgetsAdded(getContext(), this::updateAutoStartWarning);
    }

    /**
     * Returns early when no notification feature is on and no widget forces the check, or when the
     * toolbar warning is already visible. On devices with an auto-start manager, the toolbar icon
     * shows when a warning is needed and the drawer warning shows otherwise; on other devices both
     * are hidden.
     */
    private void updateAutoStartWarning(Boolean forceCheck) throws Exception {
        if (!WeatherUtils.isOngoingNotificationEnabled(getContext())
                && !WeatherUtils.isDailyNotificationEnabled(getContext())
                && !WeatherUtils.isWeatherAlertEnabled(getContext())
                && !forceCheck) {
            return;
        }
        if (ivWarningAutoStartManager != null && ivWarningAutoStartManager.getVisibility() == View.VISIBLE) {
            return;
        }
        if (DeviceUtils.hasAutoStartManager(getContext())) {
            if (DeviceUtils.isAutoStartWarningNeeded(getContext())) {
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            } else if (navigationFragment != null) {
                navigationFragment.showAutoStartWarning();
            }
        } else {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationFragment != null) {
                navigationFragment.hideAutoStartWarning();
            }
        }
    }

    /**
     * Reads the current-location preference again on each call, so a change made on another screen
     * shows up when the user comes back.
     */
    private void updateLocationButton() {
        titleLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Stored in its own preferences file, which onBack reads to decide between the exit dialog and
     * finishing at once.
     */
    private void onNeverShowExitChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = getSharedPreferences("com.obralix.weatherforecast.EXIT_APP_PREF", Context.MODE_PRIVATE).edit();
        editor.putBoolean("EXIT_APP_SEL", isChecked);
        editor.apply();
    }

    /**
     * This local shadows the field of the same name and only decides whether the location icon
     * shows.
     */
    private void init() {
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Needs ipLocationDetector, which onCreate creates before calling init.
        loadAddressesAndLocate();

        Intent intent = getIntent();
        widgetLocation = intent.getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = intent.getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // The pager is built 1000 ms later, so receivers or results that arrive before then find
        // pagerAdapter null and build it themselves.
        new Handler().postDelayed(this::finishInitialSetup, 1000);

        splashView = findViewById(R.id.rl_splash);

        locationLayout = findViewById(R.id.llLocation);
        temperatureToggle = findViewById(R.id.tg_temperature_unit_home);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View navigationDrawerContainer = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        locationIcon = findViewById(R.id.ivLocation);
        giftIcon = findViewById(R.id.iv_gift_home);
        lockIcon = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);
        backgroundImage = findViewById(R.id.ivHome);


        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        // A placeholder title until setupViewPager sets the first address.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);

        giftIcon.setVisibility(View.GONE);

        ivWarningAutoStartManager.setVisibility(View.GONE);

        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationFragment.setSettingsListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The drawer takes 90% of the screen width, for example 972 px on a 1080 px screen, and
        // the fragment gets the same offset.
        int width = displayMetrics.widthPixels * 9 / 10;
        navigationDrawerContainer.getLayoutParams().width = width;
        navigationFragment.setDrawerOffset(width);
        if (currentLocationEnabled) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }

        // The splash covers the content until the ad phase ends in onAdOPACompleted.
        splashView.setVisibility(View.VISIBLE);

        navigationFragment.setUpDrawer(R.id.navigation_drawer, drawerLayout, toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The pager behind the drawer should not react to taps while the drawer is open.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        titleLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Ignored while the drawer is open. Offline, the network dialog replaces the
                // location screen, which needs network access.
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    if (WeatherUtils.isNetworkConnected(MainActivity.this))
                        openMyLocation();
                    else
                        showNetworkSettingsDialog();
                }
            }
        });

        locationIcon.setOnClickListener(this::onLocationClick);

        giftIcon.setOnClickListener(this::onGiftClick);

        lockLayout.setOnClickListener(this::onLockClick);
        updateLockIcon();
        setupTemperatureToggle();

        updateDarkBackground();
    }

    /**
     * When the connection comes back, the native ad view is removed if the ad still exists and has
     * not been destroyed.
     */
    private void stopAds() {
        if (AdsFlags.adsEnabled) {
            if (AdManager.getInstance().nativeAd != null && !AdManager.getInstance().nativeAd.isDestroyed()) {
                AdManager.getInstance().nativeAd.removeAdView();
            }
        }
    }

    /**
     * scheduleFinish waits 150 ms, so the dialog can close before the screen finishes.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitDialog.dismiss();
        scheduleFinish();
    }

    /**
     * Starts or stops the lock screen handling to match the stored preference each time startup
     * reaches this point.
     */
    private void applyLockScreenState() {
        boolean lockEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockEnabled) {
            startLockScreenService();
        } else {
            // Stop the service
            stopScreenStateService();
        }
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Waits while a consent form is on screen and runs only once. Unless the screen is destroyed,
     * it applies the lock state, handles the settings extra, schedules the promotion and starts
     * the overlay-then-location permission chain. On Android 13 and up it also asks for
     * notification permission when a notification feature is on without it.
     */
    private void onAdsReady() {
        if (consentStatus == ConsentStatus.SHOWING)
            return;

        if (adsInitialized)
            return;

        adsInitialized = true;

        if (!destroyed) {
            applyLockScreenState();
            checkOpenAppSettings();
            schedulePromoCheck();
            checkNewsPermission();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                (WeatherUtils.isDailyNotificationEnabled(this) || WeatherUtils.isOngoingNotificationEnabled(this)) &&
                !PermissionHelper.getInstance().hasNotificationPermission(getContext()))
            PermissionHelper.getInstance().requestNotificationPermission(this);
    }

    /**
     * With foreground permission, cancelling goes on to location loading and counts toward the
     * two-cancel limit. Without it, the drawer only refreshes its settings.
     */
    private void onNewsPermissionDecided(boolean alreadyHasForegroundLocPermission, MaterialDialog d, DialogAction w) {
        if (alreadyHasForegroundLocPermission) {
            checkLocationPermissionAndLoad();
            incrementOverlayCancelCount();
        } else {
            if (navigationFragment != null) {
                navigationFragment.refreshSettings();
            }
        }
    }

    /**
     * Polls every 100 ms until the exit ad reports it has finished.
     */
    private void scheduleExitAdCheck() {
        delayHandler.postDelayed(exitAdCheckRunnable, 100);
    }

    /**
     * Overlay permission is a settings screen only from Android 6; below that nothing is launched.
     */
    private void requestOverlayPermission(ActivityResultCallback<ActivityResult> l, MaterialDialog d, DialogAction w) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            registerForResult(l).launch(intent);
        }
    }

    private void schedulePromoCheck() {
        // Skipped for the pro build, when the settings drawer was requested at launch, or when the
        // remote config turns promotion off.
        if (!AdsFlags.proVersion && !openAppSettingsRequested && AppConfig.getInstance().isProPromotionEnabled()) {
            // Check promo
            new Handler().postDelayed(this::checkProVersionPrompt, 500);
        }
    }

    private void onNetworkSettingsClick(DialogInterface dialog, int which) {
        openWifiSettingsIfOffline();
        dialog.dismiss();
    }

    private void onNetworkCancel(DialogInterface dialog, int which) {
        locationRequested = false;
        dialog.dismiss();
    }

    /**
     * After 3000 ms of ellipsized display, the title starts scrolling without end, because a
     * repeat limit of -1 means forever.
     */
    Runnable titleMarqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Once the exit ad reports it has finished, the flag is reset for next time, the polling stops
     * and the screen finishes. Otherwise it checks again in 100 ms.
     */
    private Runnable exitAdCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (ExitAdHelper.isFinished()) {
                ExitAdHelper.setFinished(false);
                delayHandler.removeCallbacks(exitAdCheckRunnable);
                exitAdCheckRunnable = null;
                delayHandler = null;
                finish();
            } else {
                delayHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * With news on and no overlay permission, it asks for that permission first, unless the dialog
     * is already open or two cancels turned news off. In every other case it goes straight to
     * location loading.
     */
    private void checkNewsPermission() {
        if (AdConsent.isEnabled(getContext()) && !WeatherUtils.canDrawOverlays(this)) {
            // Show dialog
            if (isNewsPermissionDialogShowing()) return;

            if (isOverlayCancelLimitReached()) {
                AdConsent.setEnabled(getContext(), false);
                return;
            }

            showNewsPermissionDialog(true, result -> onNewsPermissionResult(result));
        } else {
            checkLocationPermissionAndLoad();
        }
    }

    /**
     * Clears the field even after a dismiss, so the next showProgressDialog always builds a new
     * dialog.
     */
    private void dismissProgressDialog() {
        try {
            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With ads allowed, the open-app ad is preloaded only if gathering never showed a form
     * (REQUESTING or GATHERED) and the splash is still visible; UPDATED skips it. Without ads the
     * ad phase simply ends.
     */
    private void onConsentCompleted() {
        DebugLog.loge("consentCompleted - mConsentStatus: " + consentStatus);

        if (AdsManager.getInstance().canRequestAds()) {
            final boolean mayLoadAds = consentStatus == ConsentStatus.REQUESTING || consentStatus == ConsentStatus.GATHERED;
            initOpa(mayLoadAds && splashView.getVisibility() == View.VISIBLE);
        } else {
            onAdOPACompleted();
        }
    }

    private void scheduleClearHourlyData() {
        // Old hourly data is cleared 3000 ms after creation, away from the startup work.
        new Handler().postDelayed(this::clearOldHourlyData, 3000);
    }

    /**
     * Parses twice, first to a JsonObject and then into LocationNetwork; any parse error returns
     * null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(json, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void scheduleFinish() {
        new Handler().postDelayed(this::closeActivity, 150);
    }

    private void updateCurrentPage() {
        // Only the pager's current page is touched, and only while the screen is not paused and no
        // detail fragment covers the pager.
        if (pagerAdapter != null && viewPager != null && !paused) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                pagerAdapter.pauseFragment(viewPager.getCurrentItem());
            }
        }
    }

    /**
     * Marks the network error for the drawer and the pager; onBack then skips the exit ad while
     * the flag stays set.
     */
    public void showNetworkError() {
        networkError = true;
        if (navigationFragment != null) {
            navigationFragment.setNetworkError(true);
        }
        if (pagerAdapter != null) {
            pagerAdapter.setNetworkError(true);
        }
    }

    /**
     * The local list shadows the field, which is refilled in place. After a tapped location
     * request, the pager moves to page 1 and that page is refreshed.
     */
    private void reloadAddressesFromDb() {
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        this.addressList.clear();
        this.addressList.addAll(addressList);
        addAdPlaceholder(this.addressList);
        if (pagerAdapter == null) {
            setupViewPager();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        if (viewPager != null && this.addressList.size() >= 2 && locationRequested)
            viewPager.setCurrentItem(1);
        if (viewPager != null && viewPager.getCurrentItem() == 1) {
            pagerAdapter.updatePage(1);
        }
    }


    /**
     * The main screen last created, or null before there is one; an activity built here would have
     * no context.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Closing the auto-start dialog hides both warning spots.
     */
    public MaterialDialog.SingleButtonCallback autoStartListener = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationFragment != null) {
                navigationFragment.hideAutoStartWarning();
            }
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A DETECT_LOCATION extra asks for a new IP lookup; any other broadcast means stored
            // addresses changed, so the pager is refilled.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                // Detect the current location again
                requestCurrentLocation(true);
            } else {
                dismissProgressDialog();
                List<Address> addressListNew = ApplicationModules.getAddressList(context);
                addressList.clear();
                addressList.addAll(addressListNew);
                addAdPlaceholder(MainActivity.this.addressList);

                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                if (viewPager != null && addressList.size() >= 2 && locationRequested) {
                    viewPager.setCurrentItem(1);
                }

                // Dereferenced without a null check, unlike the check above.
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updatePage(1);
                }
            }
        }
    };

    /**
     * Only sets a flag; the relaunch happens in the recreated screen's onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartRequested = true;
        }
    };

    /**
     * Online: closes the network dialog and removes the native ad. It then runs the IP lookup if
     * current location is on with no stored current address; otherwise it refreshes the visible
     * page. Offline: closes the progress dialog and shows a toast. Errors are swallowed.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean networkConnected = false;
            try {
                networkConnected = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (networkConnected) {
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    stopAds();
                    boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocation) {
                        requestCurrentLocation(true);
                        return;
                    }
                    if (pagerAdapter != null) {
                        pagerAdapter.updatePage(viewPager.getCurrentItem());
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Keeps the toolbar lock icon and the drawer in step when another part of the app changes the
     * lock setting.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockIcon.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationFragment != null) {
                navigationFragment.updateLockScreenState();
            }
        }
    };

    /**
     * The system sends ACTION_TIME_TICK once a minute; listeners use it to update shown times.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.formatEvents.notifyTimeTick();
        }
    };

    /**
     * Does nothing while a lookup is running, when offline, or when current location is off.
     * onResult and onError handle replies of type CURRENT_LOCATION_IP.
     */
    private void requestCurrentLocation(boolean showFetchingDialog) {
        if (ipLocationDetector.isLoading())
            return;

        if (WeatherUtils.isNetworkConnected(this)
                && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            if (showFetchingDialog) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocationDetector.detectLocation(getContext());
        }
    }

    /**
     * With permission, the first settings run with GPS off shows the GPS dialog once and clears
     * the stored flag; otherwise detection starts. Without permission, the background location
     * dialog is offered with false, meaning no foreground permission. In every case the consent
     * form gets its chance, either here or after that dialog.
     */
    private void checkLocationPermissionAndLoad() {
        if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
            if (!isGpsEnabled() && firstSettings) {
                firstSettings = false;
                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                showGpsSettingsDialog();
            } else {
                startLocationDetection();
            }
            PermissionPrefs.setLocationPermissionAsked(MainActivity.this, true);
            maybeShowConsentForm();
        } else {
            boolean requestedBgLocation = showBackgroundLocationDialog(false);
            if (!requestedBgLocation) {
                maybeShowConsentForm();
            }
        }
    }

    /**
     * @param locked true makes the location views ignore taps, false makes them clickable again
     */
    public void setLocationViewsLocked(boolean locked) {
        if (locked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    public void updateDarkBackground() {
        // Defaults to off, so the dark overlay image is loaded only when enabled.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", Boolean.FALSE)) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
            WeatherUtils.loadImage(this, R.drawable.dark_widget_bg, ivDarkBackground, true);
        }
    }

    /**
     * The address is kept in formattedAddress, so the title can be restored after leaving a detail
     * fragment.
     */
    public void setToolbarTitle(String title) {
        formattedAddress = title;
        titleView.setText(title);
        startTitleMarquee();
    }


    /**
     * Any dialog already open is replaced. Users can cancel it by tapping outside, and a failure
     * to show it is only logged.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears hasWidget, so a later IP result does not jump back to the widget's address, and sets
     * locationRequested, so the next reload opens page 1. Without location permission it asks for
     * it; with GPS off it shows the GPS dialog.
     */
    private void onLocationClick(View view) {
        hasWidget = false;
        locationRequested = true;
        if (WeatherUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled()) {
                    showGpsSettingsDialog();
                } else {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                    startLocationDetection();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Offline, it opens Wi-Fi settings instead of the ad.
     */
    private void onGiftClick(View view) {
        boolean networkConnected = WeatherUtils.isNetworkConnected(getContext());
        if (networkConnected) {
            showOpenAppAd();
        } else {
            openWifiSettingsIfOffline();
        }
    }

    /**
     * Turning the lock on needs overlay permission; without it only the permission request starts.
     * lockListener must be set through setLockListener before a tap, because it is called without
     * a null check. When the lock is already on, the tap asks for confirmation before turning it
     * off.
     */
    private void onLockClick(View view) {
        lockEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        AppState.lockScreenActive = false;
        if (!lockEnabled) {
            if (WeatherUtils.canDrawOverlays(this)) {
                // save key lock screen home
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                // change image lock icon in main home
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                // notify the lock listener so it updates its icon too
                lockListener.onLockStateChanged(true, "LOCK_HOME");

                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            } else {
                WeatherUtils.requestOverlayPermission(this);
            }
        } else {
            showTurnOffLockDialog();
        }
    }

    /**
     * Registers the application's screen receiver with this screen as context.
     */
    private void startLockScreenService() {
        BaseApplication.registerScreenReceiver(this);
    }

    /**
     * Kept in networkDialog, so the connectivity receiver and the result for request code 115 can
     * close it once the network returns.
     */
    private void showNetworkSettingsDialog() {
        // Dialog request network settings

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, (d, w) -> this.onNetworkSettingsClick(d, w));
        builder.setNegativeButton(R.string.button_cancel, (d, w) -> this.onNetworkCancel(d, w));
        builder.setCancelable(false);

        networkDialog = builder.create();
        networkDialog.show();

    }

    /**
     * Runs 1000 ms after init. A launch from a widget selects that widget's address once the pager
     * exists.
     */
    private void finishInitialSetup() {
        setupViewPager();
        if (hasWidget) {
            selectAddress(widgetLocation);
        }
    }


    private void showSplashView() {
        if (splashView != null) {
            splashView.setVisibility(View.VISIBLE);
        }
    }

    private void onNavigationClick(View view) {
        toggleNavigationMenu();
    }


    /**
     * Reads from Preference rather than ApplicationModules; a null list leaves only the
     * advertisement entry. Errors are swallowed.
     */
    private void reloadAddressesAndPager() {
        try {
            dismissProgressDialog();
            addressList.clear();
            List<Address> addrList = Preference.getAddressList(this);
            if (addrList != null) {
                addressList.addAll(addrList);
            }
            addAdPlaceholder(addressList);
            setupViewPager();
        } catch (Exception e) {
        }
    }

    /**
     * Cannot be dismissed by tapping outside. Keep does nothing, and Turn off stores the setting,
     * updates the icons and stops the screen-state service.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save key lock screen off
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                // change to image off lock
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
                // notify the lock listener so it updates its icon too
                lockListener.onLockStateChanged(false, "LOCK_HOME");
                // stop service
                stopScreenStateService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void clearOldHourlyData() {
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
    }

    private void closeActivity() {
        finish();
    }

    /**
     * A launch with the OPEN_APP_SETTINGS extra opens the drawer 200 ms later. The same flag also
     * stops schedulePromoCheck, which runs right after this in onAdsReady.
     */
    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettingsRequested = true;
        }
        new Handler().postDelayed(this::openSettingsIfRequested, 200);
    }

    private void openSettingsIfRequested() {
        if (openAppSettingsRequested) {
            toggleNavigationMenu();
        }
    }

    /**
     * Removes the extra after use, so the widget settings screen is not opened again for the same
     * intent. Request code 120 shows the open-app ad on return.
     */
    public void checkOpenWidgetSettings() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("OPEN_WIDGET_SETTINGS")) {
            startActivityForResult(new Intent(getContext(), AppWidgetSettingActivity.class), 120);
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * Returns true only when it opened Wi-Fi settings, with request code 115, because there was no
     * connected network.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
        return false;
    }

    public synchronized void applyBackground(int imgRes) {
        WeatherUtils.loadImage(this, imgRes, backgroundImage, true);
    }

    private void updateLockIcon() {
        lockEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockEnabled) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Wherever the unit toggle shows, it shows the unit in use and changes it; the lite build
     * shows it from the start and hides the lock row. The unit is stored as the strings "true" and
     * "false" and read back with Boolean.parseBoolean.
     */
    public void setupTemperatureToggle() {
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", getContext())));
        temperatureToggle.setOnCheckedChangeListener(this::onTemperatureUnitChanged);
        if (AdsFlags.liteVersion) {
            lockLayout.setVisibility(View.GONE);
            temperatureToggle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the unit as text, restarts the ongoing notification so it shows the new unit, and
     * notifies unit listeners.
     */
    private void onTemperatureUnitChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", getContext());
        } else {
            PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "false", getContext());
        }
        if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
            NotificationScheduler.startOngoingNotificationIfEnabled(getContext());
        }
        AppState.temperatureUnitEvents.notifyListeners();
    }

    /**
     * Runs when the user comes back from overlay settings, granted or not; news state is updated
     * before location loading goes on.
     */
    private void onNewsPermissionResult(ActivityResult result) {
        AdConsent.updateNewsState(this);
        checkLocationPermissionAndLoad();
    }

    /**
     * Cancel drops the pending location request; Settings opens system location settings with
     * request code 116.
     */
    private void showLowAccuracyDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((d, w) -> this.onGpsCancel(d, w))
                .positiveText(R.string.settings)
                .onPositive((d, w) -> this.onOpenLocationSettings(d, w))
                .build()
                .show();

    }

    /**
     * Counts launches until the user turns the promotion off. Launches 1 and 2 do nothing. Launch
     * 3 shows the dialog and sets the counter to 5, so the next showings fall on launches that
     * reach 10, 15, 20 and so on.
     */
    private void checkProVersionPrompt() {
        boolean isPaidVersionDisable = SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", Boolean.FALSE);
        if (!isPaidVersionDisable) {
            int value_ = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1;
            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", value_);
            if (value_ > 0 && (value_ == 3 || value_ % 5 == 0)) {
                if (value_ == 3) {
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                }
                showProVersionDialog();
            }
        }
    }

    /**
     * Only a loaded open-app ad is shown, yet the counter advances on every call, so a skipped
     * turn is not retried on the next call.
     */
    private void maybeShowInterstitial() {
        if (AdsFlags.adsEnabled) {
            if (interstitialCounter == 0 ||
                    interstitialCounter % 3 == 0) {
                if (opaAd != null && opaAd.isLoaded()) {
                    opaAd.show(this);
                    adShown = true;
                }
            }

            interstitialCounter++;
        }
    }

    /**
     * Back is ignored while the splash or the open-app ad is showing. Otherwise it pops a detail
     * fragment, closes the drawer, or leaves through the exit ad, the exit dialog, or finish.
     * Errors are only logged.
     */
    public void onBack() {
        try {
            if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
                return;
            }

            if (opaAd != null) {
                if (opaAd.isShowing()) {
                    return;
                }
            }

            // popBackStack runs later, so the counts read here still include the entry being
            // popped.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                new Handler().post(this::updateCurrentPage);
                maybeShowInterstitial();
                WeatherUtils.updateWindowFlags(this, false);
                // A count of 1 means the popped entry was the last, so the home toolbar, drawer
                // and location views come back.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    setToolbarTitle(formattedAddress);

                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();

                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationViewsLocked(false);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // Show Dialog
                if (!networkError &&
                        ExitAdHelper.show(this, 1, AppState.exitConfig, getString(R.string.app_name))) {
                    scheduleExitAdCheck();
                } else {
                    SharedPreferences settings = getSharedPreferences("com.obralix.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
                    boolean isSelectedNeverSee = settings.getBoolean("EXIT_APP_SEL", false);
                    // Turning off the open-app ad keeps it from appearing while the user leaves.
                    AdManager.getInstance().setOpenAdEnabled(false);
                    if (!isSelectedNeverSee) {
                        showExitDialog();
                    } else {
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideSplash() {
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdOPACompleted() {
        hideSplash();
        if (opaStatus == OPAStatus.COMPLETED) {
            return;
        }
        DebugLog.loge("onAdOPACompleted");
        opaStatus = OPAStatus.COMPLETED;
        setInterstitialLoading(false);
        onAdsReady();
        LaunchHelper.onAppStarted(this, "");
    }

    @Override
    public void onNavigationItemSelected(int position) {
        // Position 0 opens the location screen (the network dialog when offline), position 1
        // selects page 1, and other positions are ignored.
        if (position != 0) {
            if (position == 1) {
                viewPager.setCurrentItem(1);
            }
        } else if (WeatherUtils.isNetworkConnected(this)) {
            openMyLocation();
        } else {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Reuses the preloaded exit ad, or fetches it now, only when ads are on and the network is up.
     * A null view is passed to AdViewUtils when there is no ad. The never-show checkbox and the
     * Yes and No buttons are wired before the dialog shows.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        LayoutInflater layoutInflater = getLayoutInflater();
        View exitView = layoutInflater.inflate(R.layout.dialog_exit_app_2, null);
        ViewGroup adsContainer = exitView.findViewById(R.id.ll_ads_container_exit);
        if (AdsFlags.adsEnabled && UtilsLib.isNetworkConnect(appContext)) {
            if (bannerAd == null) {
                bannerAd = AdManager.getInstance().getExitNativeAd();
            }
            if (bannerAd != null && !bannerAd.isDestroyed()) {
                bannerAd.attachAndLoad(adsContainer);
            }
        }
        AdViewUtils.addAdView(adsContainer, bannerAd != null ? bannerAd.getView() : null);
        ((CheckBox) exitView.findViewById(R.id.cb_never_show_again))
                .setOnCheckedChangeListener(this::onNeverShowExitChanged);
        builder.setView(exitView);
        builder.setPositiveButton(R.string.btn_yes, this::onExitConfirmed);
        builder.setNegativeButton(R.string.btn_no, MainActivity::onExitCancelled);
        exitDialog = builder.create();
        exitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkConnected(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentLocation && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // Refreshes the page when the current address has coordinates or current location
                // is off. Otherwise it uses GPS when allowed, and falls back to the IP lookup.
                if (currentAddress != null && currentAddress.getGeometry() != null || !currentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updatePage(viewPager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    startLocationDetection();
                } else {
                    requestCurrentLocation(true);
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        if (requestCode == 117) {
            // openMyLocation locked the drawer closed.
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (resultCode == RESULT_OK && requestCode == 117) {
            updateLocationButton();
            // Reads the extras without a null check on data; both extras are optional.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationDetection();
            } else {
                requestCurrentLocation(true);
            }
        }
        // Without overlay permission, the lock is reported off. With it, the lock is turned on and
        // widgets and warnings are refreshed. The icon is read again from the preference at the
        // end in both cases.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
                if (navigationFragment != null) {
                    navigationFragment.refreshSettings();
                }
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                WeatherUtils.updateAllWidgets(this);
                refreshAutoStartWarning();
            }
            updateLockIcon();
        }
        if (resultCode == RESULT_OK && requestCode == 118 && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
            }
            selectAddress(data.getExtras().getString("ADDRESS_NAME"));
        }
        if (requestCode == 1002) {
            checkLocationPermissionAndLoad();
        }
        // Coming back from any of these four screens shows a loaded open-app ad.
        if (AdsFlags.adsEnabled && (requestCode == 117 || requestCode == 118 || requestCode == 119 || requestCode == 120)) {
            if (opaAd != null && opaAd.isLoaded()) {
                opaAd.show(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle makes the base classes start fresh rather than
        // restore saved fragments. onRestoreInstanceState still receives the bundle.
        super.onCreate(null);

        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        appContext = this;
        // Set before init so code run during startup can already reach this screen through
        // getInstance.
        instance = this;

        BaseApplication.appReady = true;

        // The exit ad helper uses the current locale's language.
        ExitAdHelper.language = LanguageUtils.getLocale(this.getResources()).getLanguage();

        WeatherUtils.initDefaultBackground();

        UtilsLib.preventCrashError(this);

        // ipLocationDetector must exist before init(), because loadAddressesAndLocate inside init can
        // call requestCurrentLocation, which uses it.
        ipLocationDetector = new LocationDetector(this);

        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // All five receivers registered here are unregistered in onDestroy; the two app-internal
        // ones are not exported.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        ContextCompat.registerReceiver(this, locationReceiver, new IntentFilter("com.weather.forecast.weatherchannelBROADCAST_LOCATION_SERVICE_ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, lockReceiver, new IntentFilter("com.weather.forecast.weatherchannel.weather.unlock"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // init must come before initMobileAds, because the consent and ad code uses the splash
        // view that init finds.
        init();
        initMobileAds();
        refreshAutoStartWarning();

        checkOpenWidgetSettings();

        WeatherUtils.loadImage(this, WeatherUtils.defaultBackground, backgroundImage, true);

        scheduleClearHourlyData();
        EventBus.getDefault().register(this);

        // Starts in the network-error state when offline, which also suppresses the exit ad.
        if (!UtilsLib.isNetworkConnect(this)) {
            showNetworkError();
        }
    }

    @Override
    protected void onDestroy() {
        active = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);

        BaseApplication.appReady = false;
        AdManager.getInstance().destroy();
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        showNetworkError();
        dismissProgressDialog();
    }

    /**
     * Runs on the main thread because every branch touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressChangeEvent addressChangeEvent) {
        if (addressChangeEvent == AddressChangeEvent.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (addressChangeEvent == AddressChangeEvent.OPEN_NAV_MENU) {
            toggleNavigationMenu();
        } else if (addressChangeEvent == AddressChangeEvent.CHECK_AUTO_START_MANAGER) {
            refreshAutoStartWarning();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        if (opaAd != null) {
            opaAd.onPause();
        }
        super.onPause();
        BaseApplication.markBackground();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1110 is background location. A refusal stores whether the user chose never
        // to be asked again; a grant starts detection.
        if (requestCode == 1110) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionHelper.isBackgroundLocationGranted(this)) {
                boolean neverAskAgainSelected = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                DebugLog.loge("neverAskAgainSelected: " + neverAskAgainSelected);
                PreferenceHelper.setLocationPermissionNeverAskAgainSelected(this, neverAskAgainSelected);
            } else if (PermissionHelper.isBackgroundLocationGranted(this)) {
                startLocationDetection();
            }
        } else if (requestCode == 1004) {
            if (RuntimePermissions.checkAccessLocationPermission(this)) {
                if (!isGpsEnabled()) {
                    showGpsSettingsDialog();
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                } else {
                    startLocationDetection();
                }
            } else {
                locationRequested = false;
                requestCurrentLocation(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean neverAskAgainSelected = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
                    DebugLog.loge("neverAskAgainSelected: " + neverAskAgainSelected);
                    PreferenceHelper.setLocationPermissionNeverAskAgainSelected(this, neverAskAgainSelected);
                }
            }
            PermissionPrefs.setLocationPermissionAsked(MainActivity.this, true);
            maybeShowConsentForm();
        } else if (navigationFragment != null) {
            navigationFragment.handlePermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including the ones passed to the drawer.
        permissionRequesting = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (restartRequested) {
            restartRequested = false;
            // Reopen
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (opaAd != null) {
            opaAd.onResume();
        }

        paused = false;
        BaseApplication.markForeground();

        updateLockIcon();
        updateCurrentPage();
        if (pagerAdapter != null) {
            pagerAdapter.prepareAdjacentPage(viewPager.getCurrentItem());
        }
        maybeShowConsentForm();

        LaunchHelper.onAppResumed(this);
    }

    @Override
    protected void onStop() {
        // Resets the window flags whenever the screen is no longer visible.
        WeatherUtils.updateWindowFlags(this, false);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        goBack();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onResult(RequestType requestType, String response, String extra) {
        super.onResult(requestType, response, extra);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && active && response.contains("country_code")) {
                locationIcon.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(response);
                // Reuses the stored current address if there is one, or else creates one marked as
                // current.
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                try {
                    currentAddress.setCountry_code(locationNetwork.country_code);
                    // The title is city and country joined by a bare comma, for example
                    // "Paris,France".
                    currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);

                    if (!TextUtils.isEmpty(currentAddress.getCountry_code())) {
                        PreferenceHelper.setCountryCode(this, currentAddress.getCountry_code());
                    }
                } catch (Exception e) {
                    // If any step above throws, an address without a label gets the generic
                    // current-location text.
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                // Start notification
                if (WeatherUtils.isOngoingNotificationEnabled(getContext()) &&
                        !WeatherUtils.isEmpty(addressList) && !addressList.get(0).isAdView()) {
                    OngoingNotificationService.start(getContext());
                }

                addressList.clear();
                addressList.addAll(ApplicationModules.getAddressList(getContext()));
                addAdPlaceholder(addressList);
                dismissProgressDialog();
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // A location-icon request is used once: the pager jumps to page 1 and the flag is
                // reset.
                if (viewPager != null && addressList.size() >= 2 && locationRequested) {
                    locationRequested = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updatePage(1);
                }

                if (hasWidget) {
                    selectAddress(widgetLocation);
                }
                // Warms the city cache for the detected country.
                PlaceCache.prefetchLocalCities(this, locationNetwork.country_code);

                if (navigationFragment != null) {
                    navigationFragment.updateCurrentLocation();
                }
            } else {
                showNetworkError();
            }
        } catch (Exception e) {
            showNetworkError();
            dismissProgressDialog();
        }
    }

    /**
     * Needs a network connection and at least one real address. The current page is mapped to its
     * list index, and the advertisement entry (the last index) falls back to the first address.
     * Request code 118 reselects the address the radar returns.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            return;
        }

        if (WeatherUtils.isEmpty(addressList)
                || addressList.get(0).isAdView()) {
            UtilsLib.showToast(getContext(), getString(R.string.lbl_location_not_found));
            return;
        }

        final int position = pagerAdapter.toRealPosition(viewPager.getCurrentItem());
        String address = addressList.get(position).getFormatted_address();
        if (pagerAdapter.toRealPosition(viewPager.getCurrentItem()) == addressList.size() - 1) {
            address = addressList.get(0).getFormatted_address();
        }

        Intent intent = new Intent(this, RadarActivity.class);
        intent.putExtra("ADDRESS_NAME", address);

        startActivityForResult(intent, 118);
    }

    /**
     * Request code 119 shows the open-app ad on return.
     */
    public void openWidgetGuide() {
        startActivityForResult(new Intent(getContext(), AppWidgetsGuideActivity.class), 119);
    }

    /**
     * Same effect as setLocationViewsLocked, but with the opposite meaning of its argument.
     */
    public void setLocationClickable(boolean isClickable) {
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }

    /**
     * Refuses with a toast when offline and the saved list is empty. Otherwise it pops a detail
     * fragment, or closes the drawer, or opens it.
     */
    public void toggleNavigationMenu() {
        try {
            if (!WeatherUtils.isNetworkConnected(this) && Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() == 0) {
                Toast.makeText(getContext(), R.string.network_not_found, Toast.LENGTH_LONG).show();
                return;
            }

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                WeatherUtils.updateWindowFlags(this, false);
                // Read after popBackStack, which runs later, so this count still includes the
                // entry being popped. A value over 1 means detail screens remain, so the back
                // arrow stays.
                final int fragmentCounts = getSupportFragmentManager().getBackStackEntryCount();
                if (fragmentCounts > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setToolbarTitle(formattedAddress);
                    setLocationViewsLocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.iv_warning_auto_start_manager)
    void showDialogAutoStartManager() {
        DeviceUtils.showAutoStartDialog(getContext(), autoStartListener);
    }

    @Override
    public void onLockStateChanged(boolean isLockEnabled, String fromPage) {
        if (isLockEnabled) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Replaces whatever detail screen is in the container. Without the back stack, back cannot
     * bring the pager back, because onBack shows it again only when popping.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);

            if (addToBackStack)
                fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
            // The detail screen shows alone; going back shows these again.
            viewPager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void updateTemperatureUnit() {
        super.updateTemperatureUnit();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", getContext())));
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    @OnClick({R.id.iv_dark_background, R.id.view_short_ads_container})
    void fakeClick() {

    }

    /**
     * Shows the title ellipsized first and switches to marquee after 3000 ms. Removing the pending
     * runnable restarts that delay on every title change. mainHandler is recreated if it is null.
     */
    public void startTitleMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.removeCallbacks(titleMarqueeRunnable);
        mainHandler.postDelayed(titleMarqueeRunnable, 3000);
    }

}
