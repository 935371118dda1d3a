/*
 * Runs the main screen's drawer. Row clicks hand navigation to MainActivity, and the toggles save
 * settings, schedule or cancel notifications, start or stop the lock-screen receiver, and ask for
 * overlay or notification permissions. setSettingsListener must supply MainActivity, and
 * setUpDrawer must wire the drawer, before the rows are used, because clicks go through both.
 * refreshSettings sets the toggles and the share-location and background-location rows from stored
 * settings and permissions. It runs when the view is created, on resume, when the drawer opens and
 * on share-location events, and the refreshing flag keeps the toggles' listeners quiet while it
 * does. The current-address line follows the stored address and falls back to a network-error or
 * plain label; it is refreshed by address-change events and by opening the drawer.
 */
package com.weather.forecast.weatherchannel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.BaseApplication;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.service.CheckScreenStateService;
import com.weather.forecast.weatherchannel.widget_guide.AppWidgetSettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ads.config.AppConfig;
import app.core.DeviceUtils;
import app.core.NotificationScheduler;
import app.core.PermissionHelper;
import app.core.WeatherUtils;
import app.hourly.UnitSettingsDialog;
import consent.AdConsent;
import events.AddressChangeEvent;
import listener.LockListener;

/**
 * The main screen's navigation drawer: rows that open My locations, the first page, radar, the
 * units dialog, the widget guide and widget settings, and the lock-screen, notification, weather
 * news, share-location-data, background-location and auto-start controls.
 */
public class NavigationDrawerFragment extends Fragment implements LockListener {

    /**
     * Told which row was chosen: 0 = My locations, 1 = the first page.
     */
    public interface NavigationCallbacks {
        void onNavigationItemSelected(int position);
    }

    /**
     * Shared by every instance. setUpDrawer sets both fields and onCurrentLocationClick reads them
     * to close the drawer, so setUpDrawer must run before that row is tapped.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;

    LinearLayout llAutoStartManager;
    RelativeLayout rlAutoStartManager;
    RelativeLayout rlShareLocationData;
    ToggleButton tgShareLocationData;
    FrameLayout frBackgroundLocation;

    /**
     * Null until setSettingsListener. Every row click and toggle goes through it, so that call
     * must come before the user can touch the drawer.
     */
    private MainActivity mainActivity;
    private Unbinder unbinder;
    private TextView currentLocationText;
    private ToggleButton lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle, weatherNewsToggle;
    /**
     * Stays 0 until setDrawerOffset is called, and while it is 0 the main content stays still as
     * the drawer slides.
     */
    private int drawerOffset;
    /**
     * Consulted only when no stored address has text; set through setNetworkError.
     */
    private boolean networkError = false;
    /**
     * True while the toggles are set from the stored settings, so their listeners do not act.
     */
    private boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just its view's, so an AddressChangeEvent
        // can arrive before the view exists. The handlers return early while their views are null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        unbinder = ButterKnife.bind(this, view);

        currentLocationText = view.findViewById(R.id.tv_current_location_nav);
        lockScreenToggle = view.findViewById(R.id.tg_lock_screen_nav);
        dailyNotificationToggle = view.findViewById(R.id.tg_daily_notification_nav);
        ongoingNotificationToggle = view.findViewById(R.id.tg_ongoing_notification_nav);
        weatherNewsToggle = view.findViewById(R.id.tg_weather_news_nav);

        // Row 0 goes straight to MainActivity. Row 1 goes through onCurrentLocationClick, which
        // also closes the drawer.
        view.findViewById(R.id.tv_my_location_nav).setOnClickListener(v -> mainActivity.onNavigationItemSelected(0));
        view.findViewById(R.id.ll_current_location_nav).setOnClickListener(this::onCurrentLocationClick);
        view.findViewById(R.id.tv_radar_nav).setOnClickListener(v -> mainActivity.openRadar());
        view.findViewById(R.id.tv_units_nav).setOnClickListener(this::onUnitsClick);
        view.findViewById(R.id.tv_widget_guide_nav).setOnClickListener(v -> mainActivity.openWidgetGuide());
        view.findViewById(R.id.tv_widget_settings_nav).setOnClickListener(this::onWidgetSettingsClick);

        // The listeners are attached before refreshSettings below, so that first fill relies on
        // the refreshing flag to keep them quiet.
        lockScreenToggle.setOnCheckedChangeListener(this::onLockScreenToggled);
        dailyNotificationToggle.setOnCheckedChangeListener(this::onDailyNotificationToggled);
        ongoingNotificationToggle.setOnCheckedChangeListener(this::onOngoingNotificationToggled);
        weatherNewsToggle.setOnCheckedChangeListener(this::onWeatherNewsToggled);
        tgShareLocationData.setOnCheckedChangeListener(this::onShareLocationDataToggled);

        // MainActivity shows the auto-start row when its check finds it useful.
        rlAutoStartManager.setVisibility(View.GONE);
        // Fills the controls and the address line once the view exists; onResume and each drawer
        // opening read the settings again later.
        refreshSettings();
        updateCurrentLocation();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads again on return, so a background-location grant made in the system screens, or a
        // setting saved elsewhere, shows up. It also unchecks a lock toggle that was left checked
        // when the overlay permission was not granted.
        refreshSettings();
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setSettingsListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Registers this fragment so lock changes made in MainActivity come back through
        // onLockStateChanged.
        mainActivity.setLockListener(this);
    }

    /**
     * The drawer's width in px. The main content slides by the same share of it as the drawer
     * is open.
     */
    public void setDrawerOffset(int offset) {
        this.drawerOffset = offset;
    }

    public void setUpDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        // The fragment's own container in the activity; it needs the fragment attached, since
        // getActivity is used.
        drawerView = getActivity().findViewById(fragmentId);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                // Slides child 0, the main content, along with the drawer. With a 600 px offset
                // and the drawer half open (0.5), the content moves 300 px.
                drawerLayout.getChildAt(0).setTranslationX(drawerOffset * slideOffset);
            }

            @Override
            public void onDrawerOpened(View view) {
                // Settings and the address may have changed while the drawer was closed, so both
                // are read again on each opening.
                refreshSettings();
                updateCurrentLocation();
            }
        });
    }

    /**
     * Shows the located current address; without one, the network error or the plain label.
     */
    public void updateCurrentLocation() {
        // Null before onCreateView, when setNetworkError or an event calls in early.
        if (currentLocationText == null) {
            return;
        }
        Address address = ApplicationModules.getCurrentAddress(getActivity());
        // A stored address wins over the error flag: with networkError true and an address on
        // file, the address still shows.
        if (address != null && !TextUtils.isEmpty(address.getFormatted_address())) {
            currentLocationText.setText(address.getFormatted_address());
        } else if (networkError) {
            currentLocationText.setText(R.string.network_not_found);
        } else {
            currentLocationText.setText(R.string.txt_current_location);
        }
    }

    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
        updateCurrentLocation();
    }

    public void showAutoStartWarning() {
        rlAutoStartManager.setVisibility(View.VISIBLE);
    }

    public void hideAutoStartWarning() {
        rlAutoStartManager.setVisibility(View.GONE);
    }

    /**
     * Sets every control from the stored settings and permissions.
     */
    public void refreshSettings() {
        Context context = getActivity();
        if (context == null || lockScreenToggle == null) {
            return;
        }
        // setChecked calls each toggle's listener when the state changes. Without the flag, that
        // would save the same values back, restart services and ask for permissions again.
        refreshing = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        dailyNotificationToggle.setChecked(WeatherUtils.isDailyNotificationEnabled(context));
        ongoingNotificationToggle.setChecked(WeatherUtils.isOngoingNotificationEnabled(context));
        weatherNewsToggle.setChecked(AdConsent.isEnabled(context));
        tgShareLocationData.setChecked(PreferenceHelper.isShareLocationData(context));
        // Cleared before the visibility changes, which trigger no listener.
        refreshing = false;

        // Location data is shared with partners only in the US region.
        rlShareLocationData.setVisibility(AppConfig.getInstance().isUsRegion() ? View.VISIBLE : View.GONE);
        // The row shows only while the app wants background location and does not have it yet, so
        // a grant hides it on the next refresh.
        boolean backgroundLocationMissing = WeatherUtils.shouldRequestBackgroundLocation(context)
                && !PermissionHelper.isBackgroundLocationGranted(context);
        frBackgroundLocation.setVisibility(backgroundLocationMissing ? View.VISIBLE : View.GONE);
    }

    public void updateLockScreenState() {
        // Reads the stored lock setting and pushes it into the toggle the same way MainActivity's
        // changes arrive.
        onLockStateChanged(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()), "LOCK_NAV");
    }

    @Override
    public void onLockStateChanged(boolean enabled, String fromPage) {
        if (lockScreenToggle == null) {
            return;
        }
        refreshing = true;
        lockScreenToggle.setChecked(enabled);
        refreshing = false;
    }

    /**
     * Results of the permission requests MainActivity does not handle itself: 1109 asks for the
     * notification permission.
     */
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, and every request on versions below Android 13, are ignored.
        if (requestCode == 1109 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.getInstance().hasNotificationPermission(getActivity())) {
                // The ongoing notification may have been switched on before the grant, so it
                // starts now if its setting is on.
                NotificationScheduler.startOngoingNotificationIfEnabled(getActivity());
            } else {
                UtilsLib.showToast(getActivity(), R.string.txt_enable_notification);
            }
        }
    }

    /**
     * MAIN thread mode because both branches touch views; other events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressChangeEvent event) {
        if (event == AddressChangeEvent.SHARE_LOCATION_DATA_STATE_CHANGED) {
            refreshSettings();
        } else if (event == AddressChangeEvent.CURRENT_ADDRESS_CHANGED) {
            updateCurrentLocation();
        }
    }

    void onViewClicked() {
        // Uses MainActivity's auto-start listener, so mainActivity must already be set.
        DeviceUtils.showAutoStartDialog(getActivity(), mainActivity.autoStartListener);
    }

    /**
     * When MainActivity shows no dialog, "never ask again" was chosen, so the app's settings
     * open instead.
     */
    void showDialogRequestBackgroundLocation() {
        boolean hasForegroundPermission = new PermissionHelper().hasLocationPermission(getActivity());
        if (!mainActivity.showBackgroundLocationDialog(hasForegroundPermission)) {
            PermissionHelper.openAppSettings(getActivity());
        }
    }

    private void onCurrentLocationClick(View view) {
        mainActivity.onNavigationItemSelected(1);
        // Uses the static drawer fields that setUpDrawer sets.
        drawerLayout.closeDrawer(drawerView);
    }

    private void onUnitsClick(View view) {
        // Shown on the activity's fragment manager, tagged by its class name.
        new UnitSettingsDialog().show(mainActivity.getSupportFragmentManager(), UnitSettingsDialog.class.getSimpleName());
    }

    private void onWidgetSettingsClick(View view) {
        // Started from the activity, so the result for code 120 goes to MainActivity, not to this
        // fragment.
        mainActivity.startActivityForResult(new Intent(mainActivity, AppWidgetSettingActivity.class), 120);
    }

    /**
     * Turning the lock on needs the overlay permission. Without it the permission screen opens,
     * and MainActivity turns the lock on when it comes back granted (request code 1102).
     */
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        if (refreshing) return;
        Context context = getActivity();
        if (isChecked) {
            // Returns without saving. The toggle stays checked on screen while the stored value is
            // still false, so the next refreshSettings unchecks it unless the grant has turned the
            // lock on.
            if (!WeatherUtils.canDrawOverlays(context)) {
                WeatherUtils.requestOverlayPermission(mainActivity);
                return;
            }
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
            // Registers the screen receiver that brings up the overlay.
            BaseApplication.registerScreenReceiver(context);
            Toast.makeText(context, R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        } else {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            // Stops the service that keeps the receiver registered below Android O.
            context.stopService(new Intent(context, CheckScreenStateService.class));
        }
        // Tells MainActivity after the stored value is updated, tagged as coming from the drawer.
        mainActivity.onLockStateChanged(isChecked, "LOCK_NAV");
    }

    private void onDailyNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (refreshing) return;
        Context context = getActivity();
        // Stored as the text "true" or "false", unlike the ongoing notification's boolean, so code
        // that reads this key must parse it.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(isChecked), context);
        if (isChecked) {
            // Schedules before asking for the permission, so the schedule does not wait on the
            // answer.
            NotificationScheduler.rescheduleDailyNotifications(context);
            requestNotificationPermission();
        } else {
            NotificationScheduler.cancelDailyNotifications(context);
        }
        // Lets MainActivity check again whether the auto-start row should show after the change.
        mainActivity.refreshAutoStartWarning();
    }

    private void onOngoingNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (refreshing) return;
        Context context = getActivity();
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", isChecked, context);
        if (isChecked) {
            // May start before the permission is granted; handlePermissionsResult starts it again
            // on a grant.
            NotificationScheduler.startOngoingNotificationIfEnabled(context);
            requestNotificationPermission();
        } else {
            NotificationScheduler.stopOngoingNotification(context);
        }
        mainActivity.refreshAutoStartWarning();
    }

    /**
     * The news is shown over other apps, so turning it on needs the overlay permission; the
     * permission dialog's result decides the setting.
     */
    private void onWeatherNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (refreshing) return;
        Context context = getActivity();
        // Turning news on without the overlay permission saves nothing here; the dialog's callback
        // decides the setting.
        if (isChecked && !WeatherUtils.canDrawOverlays(context)) {
            mainActivity.showNewsPermissionDialog(false, this::onNewsPermissionResult);
        } else {
            AdConsent.setEnabled(context, isChecked);
        }
    }

    private void onNewsPermissionResult(ActivityResult result) {
        // The result's contents are ignored and the overlay permission is checked directly. If it
        // was refused, canDrawOverlays is false, news is saved off and refreshSettings unchecks
        // the toggle.
        AdConsent.setEnabled(getActivity(), WeatherUtils.canDrawOverlays(getActivity()));
        refreshSettings();
    }

    private void onShareLocationDataToggled(CompoundButton buttonView, boolean isChecked) {
        if (refreshing) return;
        // Only stored here; the row is visible only in the US region.
        PreferenceHelper.setShareLocationData(getActivity(), isChecked);
    }

    /**
     * From Android 13 notifications need a runtime permission; the answer comes back to
     * handlePermissionsResult.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PermissionHelper.getInstance().hasNotificationPermission(getActivity())) {
            PermissionHelper.getInstance().requestNotificationPermission(mainActivity);
        }
    }
}
