/*
 * First-run settings screen that either forwards straight to MainActivity once setup is done, or
 * gathers the user's initial unit and notification choices. On creation it detects the device's
 * time and date formats, seeds the famous-city list in the background, and looks up a country code
 * by IP. An IP-location response then presets Fahrenheit and imperial units. Toggle listeners
 * record choices in one shared Settings object, which the Done button persists and applies before
 * opening the main screen or asking for notification permission. Ads start only after consent is
 * obtained or gathered.
 */
package com.weather.forecast.weatherchannel.activities;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.auto.link.textview.AutoLinkTextView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.BaseApplication;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.FamousCity;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;
import com.weather.forecast.weatherchannel.models.LocationNetwork;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.Settings;
import com.weather.forecast.weatherchannel.models.WindSpeed;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import ads.config.AdDebugPrefs;
import ads.config.AppConfig;

import app.state.AppState;
import app.core.CountryCodes;
import app.core.DateFormats;
import app.core.NotificationPermissionHelper;
import app.core.NotificationScheduler;
import app.core.PermissionHelper;
import app.core.PlaceCache;
import app.core.WeatherUtils;

import cache.Caches;

import app.presenter.HttpRequester;
import app.presenter.LocationDetector;
import app.presenter.RequestType;
import app.presenter.WeatherUrls;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.resource.ids.AdManager;
import app.resource.ids.AdsManager;
import app.resource.ids.ConsentForm;
import app.resource.ids.ConsentListener;

import com.google.android.gms.ads.RequestConfiguration;

import consent.AdConsent;

import com.google.android.ump.FormError;

import app.utils.Analytics;

import flags.AdsFlags;

import base.BaseActivity;

public class SettingActivity extends BaseActivity {

    private NotificationPermissionHelper permissionManager;
    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle;
    /**
     * Holds the user's choices from the toggles and country-based defaults; nothing in it is
     * persisted until onDoneClicked runs.
     */
    private Settings settings = new Settings();
    private AutoLinkTextView locationDataDescription;
    private TextView windSpeedText, tvDone;
    private View windSpeedLayout;
    @Override
    protected ViewGroup getBannerContainer() {
        return null;
    }

    /**
     * Runs fetchFamousCities on an io thread and delivers the result on the main thread; a failure
     * is only logged, so the screen never waits on it.
     */
    @SuppressLint("CheckResult")
    public void loadFamousCities() {
        Observable.create(this::fetchFamousCities)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        SettingActivity::onFamousCitiesLoaded,
                        SettingActivity::onFamousCitiesError
                );
    }

    /**
     * Called in onCreate before any toggle listener is attached, so setChecked fires no listener
     * here and the settings field has to be written directly. On any exception both keep their
     * defaults.
     */
    public void detectTimeFormat() {
        try {
            // The device's own 12/24-hour setting. With 24-hour times, the toggle and settings keep
            // their defaults.
            if (!DateFormat.is24HourFormat(getApplicationContext())) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Stores the first entry of DateFormats.PATTERNS whose rendering of the current time equals
     * the system's rendering. If none matches, or anything throws, no default date format is
     * saved.
     */
    public void detectDateFormat() {
        try {
            String format = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            // An empty or missing system DATE_FORMAT falls back to the locale's medium date
            // format.
            java.text.DateFormat formatter = TextUtils.isEmpty(format) ? DateFormat.getMediumDateFormat(getApplicationContext()) : new SimpleDateFormat(format);
            String inputDateString = formatter.format(System.currentTimeMillis()).trim();
            // Only today's date is compared, so on a day where day and month numbers coincide, a
            // day-first and a month-first pattern render the same string and the earlier array
            // entry wins.
            for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
                String formatDate = DateFormats.PATTERNS[i];
                String dt = UtilsLib.getDateTime(System.currentTimeMillis(), formatDate).trim();
                if (dt.equals(inputDateString)) {
                    PreferenceHelper.setDefaultDateFormat(this, formatDate);
                    return;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning with request code 1102, the lock-screen toggle is unchecked when overlay
        // drawing is still not allowed; that also fires onLockScreenChanged, which clears
        // settings.isLockScreen.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        // Back from the notification settings screen, setup carries on as Done does.
        if (requestCode == NotificationPermissionHelper.REQUEST_CODE) {
            onDoneClicked(tvDone);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Cleared on every creation of this screen, before the setup check, so it is reset even
        // when the activity forwards at once.
        AppState.currentKey = "";
        
        AppConfig.getInstance().init(getApplicationContext());
        
        // The flag defaults to true when absent, so AdConsent.init runs only on the first launch
        // after install, and the flag is written false right after.
        if (PreferenceHelper.getBoolean(getContext(), "KEY_FIRST_APP_INSTALLED", true)) {
            AdConsent.init(getContext());
            PreferenceHelper.saveBoolean(getContext(), "KEY_FIRST_APP_INSTALLED", false);
        }
        // Started before the setup check, so the IP country code is fetched and stored even when
        // this screen immediately forwards to MainActivity.
        checkCountryCodeByIp();
        // When setup is already done the method returns here: no views are bound, no listeners
        // attached and initAds never runs.
        if (redirectIfSetupDone()) return;

        ToggleButton notificationTypeToggle = findViewById(R.id.tgNotifi_settings);
        ToggleButton notificationTypeSecondToggle = findViewById(R.id.tg_notifi_second_settings);
        tvDone = findViewById(R.id.tvDone);
        permissionManager = new NotificationPermissionHelper(getContext());
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        locationDataDescription = findViewById(R.id.tv_share_location_data_description);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);

        // Detection and seeding run before listeners are attached; the date format goes straight
        // to preferences rather than into settings.
        detectTimeFormat();
        detectDateFormat();
        loadFamousCities();

        // Shows the stored wind unit, Kmh when the key is missing; valueOf throws
        // IllegalArgumentException if the stored string names no WindSpeed constant.
        windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.valueOf(SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        temperatureToggle.setOnCheckedChangeListener(this::onTemperatureChanged);
        timeFormatToggle.setOnCheckedChangeListener(this::onTimeFormatChanged);
        lockScreenToggle.setOnCheckedChangeListener(this::onLockScreenChanged);
        notificationTypeToggle.setOnCheckedChangeListener(this::onDailyNotificationChanged);
        notificationTypeSecondToggle.setOnCheckedChangeListener(this::onOngoingNotificationChanged);
        windSpeedLayout.setOnClickListener(this::onWindSpeedClicked);
        locationDataDescription.setVisibility(View.GONE);
        tvDone.setOnClickListener(this::onDoneClicked);

        // Ads are set up last, after the whole UI is wired.
        initAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1109 is acted on only on Android 13 and later: a denied notification
        // permission shows a toast and keeps the user here, a granted one opens the main screen;
        // lower versions do nothing.
        if (requestCode == 1109) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!PermissionHelper.getInstance().hasNotificationPermission(getContext())) {
                    //Request notification permission denied
                    UtilsLib.showToast(getContext(), R.string.txt_enable_notification);
                } else {
                    openMainActivity();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location detection restarts on every resume; its answers come back through onResult on
        // this activity.
        new LocationDetector(this).detectLocation(this);
    }

    /**
     * Persists the collected settings, applies notification scheduling, clears caches and then
     * leaves the screen. It is also invoked from onActivityResult when the user returns from
     * notification settings.
     */
    private void onDoneClicked(View view) {
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getAppContext());
        // The whole Settings object is saved under KEY_SETTINGS and each flag is saved again under
        // its own key; some flags are stored as "true"/"false" strings, others as booleans, so
        // readers must use the matching getter.
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
        //Save default setting
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + settings.isTimeFormat12, getAppContext());
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "" + settings.isTemperatureF, getAppContext());
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "" + settings.isDailyNotification, getContext());
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", settings.isOngoingNotification, getContext());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
        // Scheduling is touched only when notifications are enabled; otherwise existing schedules
        // are left unchanged at this point.
        if (permissionManager.areNotificationsEnabled()) {
            if (settings.isDailyNotification) {
                NotificationScheduler.rescheduleDailyNotifications(getContext());
            } else {
                NotificationScheduler.cancelDailyNotifications(getContext());
            }
        }

        if (permissionManager.areNotificationsEnabled()) {
            if (settings.isOngoingNotification)
                NotificationScheduler.startOngoingNotificationIfEnabled(getContext());
            else NotificationScheduler.stopOngoingNotification(getContext());
        }

        // Clears the three caches so the main screen does not reuse data built under the previous
        // settings.
        Caches.primary.clear();
        Caches.secondary.clear();
        Caches.tertiary.reset();

        // Example: notifications disabled and daily notification on gives the permission dialog;
        // notifications disabled with both notification toggles off opens the main screen
        // directly.
        if (!permissionManager.areNotificationsEnabled() && (settings.isDailyNotification || settings.isOngoingNotification)) {
            showNotificationPermissionDialog();//show dialog handle permission
        } else {
            openMainActivity();
        }

    }

    /**
     * The overlay permission is requested only when the toggle is turned on and drawing is not yet
     * allowed, but the flag is recorded either way; onActivityResult later unchecks the toggle if
     * permission was not granted.
     */
    private void onLockScreenChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                WeatherUtils.requestOverlayPermission(this);
            }
        }
        this.settings.isLockScreen = b;
    }

    private void onDailyNotificationChanged(CompoundButton compoundButton, boolean b) {
        this.settings.isDailyNotification = b;
    }

    private void onOngoingNotificationChanged(CompoundButton compoundButton, boolean b) {
        this.settings.isOngoingNotification = b;
    }

    private void onTemperatureChanged(CompoundButton compoundButton, boolean b) {
        this.settings.isTemperatureF = b;
    }

    private void onTimeFormatChanged(CompoundButton compoundButton, boolean b) {
        this.settings.isTimeFormat12 = b;
    }

    private void onWindSpeedClicked(View view) {
        showWindSpeedDialog();
    }

    /**
     * Maps the chosen row index to a unit: 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts. The choice is saved
     * to WIND_SPEED_UNIT at once, not deferred to Done, and any other index changes nothing.
     */
    private boolean onWindSpeedSelected(@NonNull MaterialDialog dialog, @NonNull View view, int which, @NonNull CharSequence text) {
        if (which == 0) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.Fts));
        }
        // With MaterialDialogs single-choice callbacks, returning true lets the tapped row become
        // the selected one.
        return true;
    }

    private void showWindSpeedDialog() {
        List<String> listItem = WindSpeed.getList(getContext());
        // The fallback is Kmh, as onCreate shows when the key is missing.
        String windSpeedType = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // Preselects the row whose index in WindSpeed.values() matches the stored unit; with no
        // match the first row stays selected.
        int pos = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedType.equals(WindSpeed.values()[i].toString())) {
                pos = i;
            }
        }
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(listItem)
                .itemsCallbackSingleChoice(pos, (dialog, view, which, text) ->
                        onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Not cancelable, so the user must pick Cancel or Allow to leave the dialog.
     */
    private void showNotificationPermissionDialog() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title(R.string.txt_notification)
                .content(R.string.msg_grant_post_notification)
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel turns both notification preferences off so they match the missing
                        // permission, then continues to the main screen.
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getContext());
                        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", false, getContext());
                        openMainActivity();
                    }
                })
                .positiveText(R.string.action_allow)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        //Allow notification permission
                        permissionManager.openNotificationSettings(SettingActivity.this);
                    }
                }).show();
    }

    private void loadAdsIfConsented() {
        if (AdsManager.getInstance().canRequestAds()) {
            loadAds();
        }
    }
    /**
     * Marks setup as done, the same keys redirectIfSetupDone relies on next launch, then finishes
     * this screen before starting MainActivity with a slide-in transition.
     */
    private void openMainActivity() {
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getAppContext());
        finish();
        startActivity(new Intent(getContext(), MainActivity.class));
        overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
    }

    /**
     * Initialises the app's SDKs, registers this device as a test device in test mode, then loads
     * ads at once if consent already exists or starts gathering consent otherwise.
     */
    private void initAds() {

        Application application = getApplication();
        BaseApplication.initSdks(application);

        if (AdsFlags.testMode) {
            List<String> testDeviceIds = Collections.singletonList(UtilsLib.getDeviceId(this));
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
        }

        if (ConsentForm.getInstance(application).isConsentObtained()){
            loadAds();
        } else {
            requestConsent();
        }

    }

    /**
     * In test mode the consent geography is overridden from the debug preferences before gathering
     * starts.
     */
    private void requestConsent() {
        if (AdsFlags.testMode) {
            ConsentForm.setDebugGeography(AdDebugPrefs.getDebugGeography(this));
        }

        ConsentForm.getInstance(getApplication()).gatherConsent(this, new ConsentListener() {
            // Called when a shown consent form closes; ads are loaded only if the consent state
            // now permits requests.
            private void onFormDismissed(@Nullable FormError formError) {
                loadAdsIfConsented();
            }

            @Override
            public void onConsentTimeout() {
                Analytics.logEvent("consentTimeout");
            }

            @Override
            public void onConsentFormLoaded(@NonNull ConsentForm form) {
                Analytics.logEvent("consentFormLoaded");

                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    // Show the form only while the activity is resumed
                    form.showForm(SettingActivity.this, formError -> onFormDismissed(formError));
                }
            }

            // Fires whether or not a form was needed; ads load only if requests are allowed, so a
            // FormError leaves ads off.
            @Override
            public void onConsentGatheringComplete(@Nullable FormError formError) {
                Analytics.logEvent("consentGatheringComplete");
                loadAdsIfConsented();
            }
        });
    }


    /**
     * Configures the app-open ad units from AppConfig and shows a banner only while the activity
     * is at least started.
     */
    private void loadAds() {
        Application application = getApplication();
        if (application != null) {
            AdManager.getInstance().init(application)
                    .setOpenAdUnitId(AppConfig.getInstance().getOpenAdUnitId())
                    .setOpenAdBackupUnitId(AppConfig.getInstance().getOpenAdBackupUnitId());
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                showBannerAds(getBannerContainer());
            }
        }
    }

    private static void onCountryCodeLoaded(Object o) throws Exception {

    }

    /**
     * When setup is done, opens MainActivity with no animation, copying the widget-related extras,
     * then finishes this screen. The return value tells onCreate to stop.
     */
    public boolean redirectIfSetupDone() {
        if (PreferenceHelper.isSetupDone(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A KEY_LOCATION_WIDGET extra is forwarded together with KEY_HAS_WIDGET true;
            // otherwise an OPEN_WIDGET_SETTINGS extra is forwarded as a fixed marker string. A
            // location extra takes precedence when both are present.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    intent.putExtra("KEY_HAS_WIDGET", true);
                } else if (getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS")) {
                    intent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void goBack() {
        super.goBack();
        finish();
    }

    private static void onFamousCitiesLoaded(Boolean aBoolean) throws Exception {
    }

    private static void onFamousCitiesError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * Reads the stored famous-city list and, when it is null or empty, loads it from the bundled
     * "Famous_Cities" text file through PlaceCache. Success emits TRUE; any exception is passed to
     * the error handler.
     */
    private void fetchFamousCities(ObservableEmitter<Boolean> emitter) throws Exception {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
            if (famousCities == null || famousCities.isEmpty()) {
                PlaceCache.loadFamousCities(this, WeatherUtils.readTextFile(this, "Famous_Cities"));
            }
            emitter.onNext(Boolean.TRUE);
        } catch (Exception ex) {
            ex.printStackTrace();
            emitter.onError(ex);
        }
        emitter.onComplete();
    }

    @Override
    public void onResult(RequestType requestType, String response, String tag) {
        super.onResult(requestType, response, tag);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // Responses without a country_code field are ignored entirely, leaving address and
            // units untouched.
            if (!response.contains("country_code")) return;
            try {
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(response, JsonObject.class);
                // The raw text is parsed into a JsonObject first, then mapped onto
                // LocationNetwork.
                LocationNetwork locationNetwork = gson.fromJson(json, new TypeToken<LocationNetwork>() {
                }.getType());
                String countryCode = "";
                if (locationNetwork != null) {
                    countryCode = locationNetwork.country_code;
                    //Update current address by network
                    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                    // Without a stored current address a new one is created and marked as the
                    // current address.
                    if (currentAddress == null) {
                        currentAddress = new Address();
                        currentAddress.isCurrentAddress = true;
                    }
                    try {
                        currentAddress.setCountry_code(locationNetwork.country_code);
                        currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                        currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                        PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                        if (!TextUtils.isEmpty(currentAddress.getCountry_code())) {
                            PreferenceHelper.setCountryCode(this, currentAddress.getCountry_code());
                        }
                    } catch (Exception ex) {
                        if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                            currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                        }
                    }
                    // Saved again outside the inner try so the address is stored even when the
                    // fields above could not all be set.
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                }
                // Matching is exact and case-sensitive. A code in FAHRENHEIT_COUNTRY_CODES switches
                // to Fahrenheit; setChecked also fires onTemperatureChanged.
                for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRY_CODES.length; i++) {
                    String cCode = CountryCodes.FAHRENHEIT_COUNTRY_CODES[i];
                    if (cCode.equals(countryCode)) {
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;//found
                    }
                }
                //Set default Wind&Precipitation by country
                for (int i = 0; i < CountryCodes.IMPERIAL_COUNTRY_CODES.length; i++) {
                    String cCode = CountryCodes.IMPERIAL_COUNTRY_CODES[i];
                    if (cCode.equals(countryCode)) {
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getContext(), WindSpeed.Mph));
                        break;//found
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }

    }

    @SuppressLint("CheckResult")
    public void checkCountryCodeByIp() {
        Observable.create(this::fetchCountryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        o -> {
                            onCountryCodeLoaded(o);
                        });
    }

    /**
     * Fetches a country code over HTTP from the endpoint resolved by WeatherUrls and stores a
     * non-empty result under KEY_COUNTRY_CODE_BY_IP and through PreferenceHelper.
     */
    private void fetchCountryCode(ObservableEmitter<String> emitter) throws Exception {
        try {
            final HttpRequester request = new HttpRequester();
            String countryCode = request.fetchUrl(WeatherUrls.resolve("http://gsp1.apple.com/pep/gcc"));
            if (countryCode != null && !countryCode.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
                PreferenceHelper.setCountryCode(this, countryCode);
            }
            // A null response makes toLowerCase throw, and the catch then emits an empty string,
            // as it does for any network failure.
            emitter.onNext(countryCode.toLowerCase());
        } catch (Exception ex) {
            emitter.onNext("");
        }
        emitter.onComplete();
    }

}
