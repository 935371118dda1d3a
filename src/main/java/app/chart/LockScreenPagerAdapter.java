/*
 * Builds and fills the two pages of a lock-screen pager shown from a service: position 0 holds the
 * clock, current conditions, an hourly strip, an unlock bar and settings and camera buttons, and
 * position 1 holds detailed readings with hourly and daily lists. instantiateItem inflates each
 * page and binds it through its own PageViews holder. The banner's clock views are also kept in
 * fields so that updateTime, driven by a once-a-minute broadcast, can redraw them. The settings
 * icon opens a dialog whose Done button writes the notification and lock-screen preferences and
 * may stop the screen-state service. The receiver registered in the constructor is released only
 * by unregisterTimeReceiver.
 */
package app.chart;

import app.listener.ForecastSettings;
import app.listener.HourClickListener;
import callbacks.ServiceRequestListener;
import app.progress.ProgressListener;
import app.lifecycle.LifecycleCallbacks;
import app.error.ErrorListener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.weather.Currently;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.CheckScreenStateService;
import com.weather.forecast.weatherchannel.weather.customview.UnlockBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimeZone;

import app.core.DateTimeUtils;
import app.core.NotificationPermissionHelper;
import app.core.NotificationScheduler;
import app.core.WeatherUtils;
import app.state.AppState;

/**
 * Acts both as the pager adapter and as the listener for lifecycle, progress, error and hour-click
 * callbacks; among the overridden callbacks, updateTime is the one that redraws the banner clock.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements LifecycleCallbacks, ProgressListener, ErrorListener, HourClickListener {

    /**
     * Consulted twice: when the settings dialog opens, to decide whether the notification toggle
     * is clickable, and again when Done is pressed, to decide whether that toggle is applied.
     */
    private NotificationPermissionHelper notificationChecker;
    private ViewPager viewPager;
    /**
     * The service passed to the constructor; it inflates layouts, reads and writes preferences,
     * sends broadcasts and owns the registered time-tick receiver.
     */
    private Context context;
    /**
     * Page roots are kept so setAddress can look up the address views again when a holder field is
     * still null.
     */
    private View bannerView;
    private View homeView;
    /**
     * May be null. Every temperature in it is read as Fahrenheit and passed through
     * fahrenheitToCelsius whenever KEY_TEMPERATURE_F is not "true".
     */
    private WeatherEntity weatherEntity;
    /**
     * Each button handler passes the clicked view to handleClick; the flag is true for share,
     * rate, settings and camera, and false for the settings dialog's Done button.
     */
    private ForecastSettings visibilityController;
    private PageListener pageListener;
    /**
     * Receives unlock completion, unlock-bar touches and the unlock triggered by turning the lock
     * screen off in settings.
     */
    private ServiceRequestListener lockListener;
    /**
     * Shown on both pages; setAddress replaces it and pushes the new text to any page that has
     * already been built.
     */
    private String address;
    /**
     * Set by instantiateItem, so each stays null until its page is created; setAddress checks for
     * this before touching either one.
     */
    PageViews bannerViews;
    PageViews homeViews;

    /**
     * These alias the banner's hour and AM/PM views, which bindBannerPage assigns; updateTime does
     * nothing while either is null.
     */
    private TextView timeText;
    private TextView amPmText;

    /**
     * Starts as the device's raw offset, which excludes daylight saving. When an entity is given,
     * it is replaced by the weather location's offset. It drives the hourly lists and the sunrise
     * and sunset times, but not the banner clock, which updateTime formats separately.
     */
    private int timeZoneOffset = TimeZone.getDefault().getRawOffset();
    /**
     * ACTION_TIME_TICK is broadcast once a minute, so the banner clock advances on each minute
     * boundary.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * weatherEntity may be null. The banner then shows only the clock and its controls, and the
     * home page stays unbound.
     */
    public LockScreenPagerAdapter(Service service, WeatherEntity weatherEntity, String address, ForecastSettings visibilityController, PageListener pageListener, ServiceRequestListener lockListener, NotificationPermissionHelper notificationChecker, ViewPager viewPager) {
        // A Service is a Context, so it serves as the adapter's context for as long as the adapter
        // lives.
        context = service;
        this.weatherEntity = weatherEntity;
        this.visibilityController = visibilityController;
        this.pageListener = pageListener;
        this.lockListener = lockListener;
        this.address = address;
        // Registers for temperature-unit, time-format and wind-speed events; destroyItem removes
        // all three registrations.
        AppState.temperatureUnitEvents.addListener(this);
        AppState.formatEvents.addListener(this);
        AppState.windSpeedEvents.addListener(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // Registering on the service context keeps the receiver alive until unregisterTimeReceiver
        // is called.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // With no entity the device offset set at the field is kept.
        if (weatherEntity != null) {
            timeZoneOffset = weatherEntity.getOffsetMillis();
        }
    }

    /**
     * Removes the page root, which instantiateItem returned as the key. Destroying either page
     * also drops the adapter from all three event sources, even if the other page is still shown.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        AppState.temperatureUnitEvents.removeListener(this);
        AppState.formatEvents.removeListener(this);
        AppState.windSpeedEvents.removeListener(this);
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public int getCount() {
        // A fixed two pages: position 0 is the banner, position 1 is the detail page.
        return 2;
    }

    public void onRefresh() {

    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        switch (position) {
            case 0:
                // The view is inflated without a parent and then added at an index equal to its
                // position, so it sits in container slot 0 or 1.
                bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                container.addView(bannerView, 0);
                // A new holder is made on every instantiation, so a recreated page starts without
                // the settings dialog of the previous one.
                bannerViews = new PageViews();
                bindBannerPage(bannerView, bannerViews);
                view = bannerView;
                break;
            case 1:
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(homeView, 1);
                homeViews = new PageViews();
                bindHomePage(homeView, homeViews);
                view = homeView;
                break;
            default:
                // Only reached for positions outside 0 to 1, which getCount excludes.
                view = null;
                break;
        }

        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page root itself, so identity comparison is
        // enough.
        return view == object;
    }

    /**
     * Declares no methods; the instance passed in is only stored.
     */
    public interface PageListener {

    }

    /**
     * Notifies the controller, dismisses the dialog and broadcasts the unlock action before
     * applying the toggles. If notifications are disabled system-wide, the notification toggle is
     * ignored and a toast is shown instead. The lock-screen toggle only acts when it is off:
     * checking it writes nothing here.
     */
    private void onSettingsDone(PageViews views, ToggleButton tg_notifi_screen_menu, ToggleButton tg_lock_screen_menu, View view) {
        visibilityController.handleClick(view, false);
        views.getDialog().dismiss();
        sendUnlockBroadcast();

        if (notificationChecker.areNotificationsEnabled()) {
            if (tg_notifi_screen_menu.isChecked()) {
                // Stored as the string "true" or "false", which matches how showLockSettingsDialog
                // reads it back with parseBoolean.
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                NotificationScheduler.rescheduleDailyNotifications(context);
            } else {
                NotificationScheduler.cancelDailyNotifications(context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
            }
        } else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        // Turning the lock screen off saves false, stops the screen-state service and asks the
        // listener to unlock, so the lock screen closes right away.
        if (!tg_lock_screen_menu.isChecked()) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            stopCheckService();
            lockListener.onUnlock();
        }
    }

    private void onShareClicked(View view) {
        visibilityController.handleClick(view, true);
    }

    private void onRateClicked(View view) {
        visibilityController.handleClick(view, true);
    }

    /**
     * Called by UnlockBar once the unlock gesture completes.
     */
    private void onUnlocked() {
        if (lockListener != null) lockListener.onUnlock();
    }

    /**
     * Reports each touch to the listener and returns false, so the event is not consumed and
     * UnlockBar still gets it for its own drag handling.
     */
    private boolean onUnlockTouch(View view, MotionEvent event) {
        lockListener.onUnlockBarTouch();
        return false;
    }

    private void onSettingsClicked(PageViews views, View view) {
        visibilityController.handleClick(view, true);
        showLockSettingsDialog(views, view);
    }

    private void onCameraClicked(View view) {
        visibilityController.handleClick(view, true);
    }

    /**
     * setPackage limits delivery to receivers inside this app's own package.
     */
    private void sendUnlockBroadcast() {
        Intent intent = new Intent("com.weather.forecast.weatherchannel.weather.unlock");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Builds the dialog once per holder and reuses it afterwards. On every open the toggles are
     * reloaded from preferences, so they reflect the current values, and the Done listener is set
     * again with the fresh toggle references.
     */
    private void showLockSettingsDialog(PageViews views, View view) {
        if (views.getDialog() == null) {
            views.setDialog(new Dialog(context));
            Objects.requireNonNull(views.getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_lock_screen_settings, null);

            // A window feature has to be requested before setContentView; requesting it afterwards
            // makes Android throw an AndroidRuntimeException.
            views.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // The context is a service, so the dialog needs an overlay window type to appear over
            // other windows. From Android O, TYPE_APPLICATION_OVERLAY is required; older releases
            // use TYPE_SYSTEM_ALERT.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                views.getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                views.getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            views.getDialog().setContentView(dialogView);
            views.getDialog().setCancelable(true);
            WeatherUtils.resizeView(context, dialogView, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ToggleButton tg_lock_screen_menu = views.getDialog().findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tg_notifi_screen_menu = views.getDialog().findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDoneLock = views.getDialog().findViewById(R.id.tvDoneLock);

        // parseBoolean accepts only "true" with case ignored, so a missing or null value leaves
        // the toggle unchecked.
        tg_notifi_screen_menu.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        tg_lock_screen_menu.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // While notifications are disabled the toggle can't be flipped; pressing Done then shows
        // the enable-notification toast.
        if (notificationChecker.areNotificationsEnabled()) {
            tg_notifi_screen_menu.setClickable(true);
        } else {
            tg_notifi_screen_menu.setClickable(false);
        }

        tvDoneLock.setOnClickListener(v -> onSettingsDone(views, tg_notifi_screen_menu, tg_lock_screen_menu, v));

        views.getDialog().show();
    }

    private void stopCheckService() {
        context.stopService(new Intent(context, CheckScreenStateService.class));
    }

    /**
     * Binds nothing when there is no entity. Otherwise the first daily entry is used as today, so
     * the daily list must contain at least one entry or get(0) throws IndexOutOfBoundsException.
     */
    @SuppressLint("DefaultLocale")
    private void bindHomePage(View view, PageViews views) {
        if (weatherEntity == null) return;

        int drawId;
        // The icon id is mapped to a drawable. The drawable is then replaced by the humidity one
        // whenever the summary contains "Humid", and this match is case-sensitive.
        String iconId = weatherEntity.getCurrently().getIcon();
        drawId = WeatherUtils.getWeatherIcon(iconId);

        if (weatherEntity.getCurrently().getSummary().contains("Humid")) {
            drawId = R.drawable.humidity;
        }

        // Both flags are stored as strings and parsed, so any value other than "true" means
        // Celsius and 24-hour time.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

        // Initialize views
        views.bannerAdLayout = view.findViewById(R.id.ll_ads_banner_lock_screen);
        views.nativeAdTopLayout = view.findViewById(R.id.ll_native_adview_lock_top);
        views.nativeAdBottomLayout = view.findViewById(R.id.ll_native_adview_lock_botton);
        views.bannerTemperatureText = view.findViewById(R.id.tv_temperature_lock_details);
        views.bannerTemperatureTypeText = view.findViewById(R.id.tv_type_temperature_details);
        views.bannerMaxTempText = view.findViewById(R.id.tv_temperature_max_lock_details);
        views.bannerMinTempText = view.findViewById(R.id.tv_temperature_min_lock_details);
        views.windDetailsText = view.findViewById(R.id.tv_wind_details);
        views.windSpeedDetailsText = view.findViewById(R.id.tv_wind_speed_details);
        views.summaryDetailsText = view.findViewById(R.id.tv_summary_details);
        views.precipTypeIcon = view.findViewById(R.id.iv_precip_type_lock_details);
        views.dailyRecycler = view.findViewById(R.id.rv_day_lock_details);
        views.hourlyRecycler = view.findViewById(R.id.rv_hour_lock_details);
        views.nameText = view.findViewById(R.id.tv_name_lock);
        views.humidityText = view.findViewById(R.id.tvHumidity);
        views.precipitationText = view.findViewById(R.id.tvPrecipitation);
        views.apparentTempText = view.findViewById(R.id.tvWillHome);
        views.sunriseText = view.findViewById(R.id.tvSunrise);
        views.dewPointText = view.findViewById(R.id.tvDewPoint);
        views.cloudCoverText = view.findViewById(R.id.tvCloudCover);
        views.pressureText = view.findViewById(R.id.tvPressure);
        views.sunsetText = view.findViewById(R.id.tvSunset);
        views.chanceOfRainText = view.findViewById(R.id.tv_chance_of_rain);
        views.uvIndexText = view.findViewById(R.id.tv_uv_index);
        views.moonPhaseText = view.findViewById(R.id.tv_moon_phases);
        views.moonPhaseIcon = view.findViewById(R.id.iv_moon_phases);
        views.weatherIcon = view.findViewById(R.id.ivWeatherHome);
        views.shareButton = view.findViewById(R.id.iv_share_details_lock);
        views.rateButton = view.findViewById(R.id.iv_rate_details_lock);

        Currently currently = weatherEntity.getCurrently();
        ArrayList<DataDay> dailyData = weatherEntity.getDaily().getData();
        ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();
        DataDay today = weatherEntity.getDaily().getData().get(0);

        views.nameText.setText(address);
        views.nameText.setSelected(true);
        views.shareButton.setOnClickListener(this::onShareClicked);
        views.rateButton.setOnClickListener(this::onRateClicked);

        // Cloud cover is a fraction turned into a rounded percent: 0.456 becomes 45.6, rounds to
        // 46 and shows as "46 %". Humidity below follows the same rule.
        String cloudCover = String.valueOf(Math.round(currently.getCloudCover() * 100.0));
        views.cloudCoverText.setText(String.format("%s %%", cloudCover));
        views.precipTypeIcon.setImageResource(drawId);
        views.weatherIcon.setImageResource(drawId);

        String humidity = String.valueOf(Math.round(currently.getHumidity() * 100.0));
        views.humidityText.setText(String.format("%s %%", humidity));

        views.pressureText.setText(WeatherUtils.formatPressure(context, currently.getPressure()));

        // Dew point follows the same Fahrenheit source rule as the other temperatures, converted
        // only for Celsius.
        String dewPoint = String.valueOf(Math.round(isFahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
        views.dewPointText.setText(dewPoint);

        views.summaryDetailsText.setText(WeatherUtils.getSummaryText(currently.getSummary(),context));
        views.windDetailsText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
        views.uvIndexText.setText(WeatherUtils.getUvIndexText(context, currently.getUvIndex()));

        // The moon phase arrives as a string and is parsed here; a value that is not a number
        // throws, because this parse is not guarded.
        views.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
        views.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

        StringBuilder stringBuilder = new StringBuilder();
        // The result has the form "(type) N%". The probability is truncated, not rounded: "0.357"
        // gives 35.7, which the int cast turns into 35. A null value counts as "0", and an
        // unparsable one appends " 0".
        stringBuilder.append("(").append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType())).append(")");
        try {
            String precipProbability = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
            stringBuilder.append(" ").append((int) (Float.parseFloat(precipProbability) * 100.0F));
        } catch (NumberFormatException e) {
            stringBuilder.append(" 0");
        }
        stringBuilder.append("%");
        views.chanceOfRainText.setText(stringBuilder.toString().trim());

        if (!is12h) {
            // Times are in seconds and are multiplied by 1000 to get milliseconds. They are then
            // formatted in the location's offset, as 24-hour "HH:mm" or 12-hour "hh:mm a".
            views.sunriseText.setText(DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
            views.sunsetText.setText(DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            views.sunriseText.setText(DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
            views.sunsetText.setText(DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }

        // Prints up to six decimals and drops trailing zeros: 0.25 shows as "0.25" and 2.0 as "2".
        DecimalFormat precipFormat = new DecimalFormat("#0.######");
        views.windSpeedDetailsText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));

        // The unit defaults to mm when unset. In that case the intensity is converted to
        // millimetres; otherwise the raw value is shown with the inch unit, so the source value is
        // in inches.
        if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            views.precipitationText.setText(String.valueOf(precipFormat.format(WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
        } else {
            views.precipitationText.setText(String.format("%s %s", String.valueOf(precipFormat.format(currently.getPrecipIntensity())), context.getString(R.string.unit_in)));
        }

        // Fahrenheit values are shown as they arrive, rounded, with the unit letter "f".
        if (isFahrenheit) {
            String apparentTemp = String.format("%d", Math.round(currently.getApparentTemperature()));
            views.apparentTempText.setText(apparentTemp);
            views.bannerTemperatureTypeText.setText("f");
            views.bannerTemperatureText.setText(String.format("%d", Math.round(currently.getTemperature())));
            views.bannerMinTempText.setText(String.format("%d", Math.round(today.getTemperatureMin())));
            views.bannerMaxTempText.setText(String.format("%d", Math.round(today.getTemperatureMax())));
        } else {
            String apparentTemp = String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            views.apparentTempText.setText(apparentTemp);
            views.bannerTemperatureTypeText.setText("c");
            // A rounded Celsius value from 1 to 9 gets a leading zero. For example, 41°F converts
            // to 5°C and is shown as "05", while 0, negative values and values of 10 or more are
            // unpadded. The plain & evaluates both sides, which here only repeats the conversion.
            boolean between = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0L;

            if (between) {
                views.bannerTemperatureText.setText(String.format("0%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                views.bannerTemperatureText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
            }
            views.bannerMinTempText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            views.bannerMaxTempText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
        }

        // The hourly list uses timeZoneOffset and the daily list uses the entity offset. Both are
        // the same value here, because the constructor copied the entity offset whenever an entity
        // exists. Passing this routes hour clicks back to the adapter.
        RecyclerView.Adapter<HourlyForecastAdapter.HourlyForecastViewHolder> hourlyForecastAdapter = new HourlyForecastAdapter(context, hourlyData, timeZoneOffset, isFahrenheit, is12h, null, this);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        views.hourlyRecycler.setLayoutManager(horizontalLayoutManager);
        views.hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
        views.hourlyRecycler.setAdapter(hourlyForecastAdapter);
        hourlyForecastAdapter.notifyDataSetChanged();

        RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> dailyForecastAdapter = new DailyForecastAdapter(context, dailyData, weatherEntity.getOffsetMillis(), isFahrenheit, null, null);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        views.dailyRecycler.setLayoutManager(verticalLayoutManager);
        views.dailyRecycler.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is turned off so the daily list scrolls together with the page instead
        // of on its own.
        views.dailyRecycler.setNestedScrollingEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            views.dailyRecycler.setMinimumHeight(600);
        }

        views.dailyRecycler.setAdapter(dailyForecastAdapter);
        dailyForecastAdapter.notifyDataSetChanged();
    }

    /**
     * The whole body runs inside a try block that swallows every exception. A failure partway
     * through leaves the rest of the banner unbound, with nothing logged.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindBannerPage(View view, PageViews views) {
        try {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            // Initialize views
            views.leftLayout = view.findViewById(R.id.ll_native_lock_left);
            views.summaryText = view.findViewById(R.id.tv_summary_lock);
            views.temperatureTypeText = view.findViewById(R.id.tv_type_temperate_lock);
            views.hourTimeText = view.findViewById(R.id.tv_time_hour_lock);
            views.typeTimeText = view.findViewById(R.id.tv_type_time_lock_home);
            views.dayTimeText = view.findViewById(R.id.tv_time_day_lock);
            views.temperatureText = view.findViewById(R.id.tv_temperature_lock);
            views.temperatureMaxText = view.findViewById(R.id.tv_temperature_max_lock);
            views.temperatureMinText = view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = view.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
            views.bannerHourlyRecycler = view.findViewById(R.id.rv_hour_weather);
            views.settingsIcon = view.findViewById(R.id.iv_setting_lock);
            views.cameraIcon = view.findViewById(R.id.iv_camera_lock);
            views.addressText = view.findViewById(R.id.tv_address_lock);
            views.unlockBar = view.findViewById(R.id.iv_unlock);

            // Sharing these views with updateTime lets the minute tick redraw the clock without
            // going through the holder.
            timeText = views.hourTimeText;
            amPmText = views.typeTimeText;
            // Puts the unlock bar back to its starting state whenever the banner is rebuilt.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(this::onUnlocked);
            views.unlockBar.setOnTouchListener(this::onUnlockTouch);
            views.settingsIcon.setOnClickListener(v -> onSettingsClicked(views, v));
            views.cameraIcon.setOnClickListener(this::onCameraClicked);

            // Without an entity, only the controls and the clock fields are wired up. updateTime
            // is first called in this branch; otherwise the clock is filled on the next minute
            // tick.
            if (weatherEntity != null) {
                Currently currently = weatherEntity.getCurrently();
                DataDay today = weatherEntity.getDaily().getData().get(0);
                String iconId = currently.getIcon();
                int drawId = WeatherUtils.getWeatherIcon(iconId);
                if (currently.getSummary().contains("Humid")) {
                    drawId = R.drawable.humidity;
                }
                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(address);
                // The date comes from the device's current time, not from the weather location's
                // offset.
                views.dayTimeText.setText(WeatherUtils.formatDayDate(context, System.currentTimeMillis()));
                views.summaryText.setText(WeatherUtils.getSummaryText(currently.getSummary(),context));

                views.thumbnailIcon.setImageResource(drawId);
                updateTime();
                views.windSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));

                if (isFahrenheit) {
                    views.temperatureText.setText("" + Math.round(currently.getTemperature()));
                    views.temperatureMinText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    views.temperatureMaxText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    views.temperatureTypeText.setText("f");
                } else {
                    views.temperatureTypeText.setText("c");
                    // Same leading-zero rule as the detail page: a rounded Celsius value from 1 to
                    // 9 is shown as two digits.
                    boolean between = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0L;

                    if (between) {
                        views.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        views.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    }

                    views.temperatureMinText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                    views.temperatureMaxText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                }

                ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();
                // Built with the same arguments as the detail page's hourly list, including this
                // adapter as the hour-click listener.
                RecyclerView.Adapter<HourlyForecastAdapter.HourlyForecastViewHolder> hourlyForecastAdapter = new HourlyForecastAdapter(context, hourlyData, timeZoneOffset, isFahrenheit, is12h, null, this);
                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.bannerHourlyRecycler.setLayoutManager(horizontalLayoutManager);
                views.bannerHourlyRecycler.setItemAnimator(new DefaultItemAnimator());
                views.bannerHourlyRecycler.setAdapter(hourlyForecastAdapter);
                hourlyForecastAdapter.notifyDataSetChanged();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Any exception is caught and printed, so calling this twice, when the second unregister would
     * throw, does not crash the caller.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is stored first so that pages created later pick up the new address. Pages that
     * already exist are updated in place, and a null holder field is looked up again from the
     * saved page root. Failures are logged rather than thrown.
     */
    public void setAddress(String address) {
        this.address = address;
        try {
            DebugLog.loge(address);
            if (bannerViews != null) {
                if (bannerViews.addressText == null)
                    bannerViews.addressText = bannerView.findViewById(R.id.tv_address_lock);
                bannerViews.addressText.setText(address);
            }
            if (homeViews != null) {
                if (homeViews.nameText == null)
                    homeViews.nameText = homeView.findViewById(R.id.tv_name_lock);
                homeViews.nameText.setText(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void updateTime() {
        // Returns before the banner has bound its clock views, which also covers ticks that arrive
        // before page 0 exists.
        if (timeText == null || amPmText == null) return;

        try {
            // The format preference is read again on every call, so a 12/24-hour change shows up
            // at the next tick or format event.
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            if (!is12h) {
                String hourlyTime = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                timeText.setText(hourlyTime);
                // In 24-hour mode the AM/PM view is cleared so no stale marker remains from a
                // previous 12-hour display.
                amPmText.setText("");
            } else {
                String hourlyTime = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                String hourlyTimeType = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeText.setText(hourlyTime);
                amPmText.setText(hourlyTimeType);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onUpdate() {

    }

    /**
     * Holds the views of one inflated page. The fields bound by bindBannerPage and those bound by
     * bindHomePage do not overlap, so each instance fills only its own page's set and leaves the
     * others null.
     */
    private class PageViews {

        /**
         * Created lazily by showLockSettingsDialog and reused on later opens; only the banner's
         * holder gets one, because the settings icon is on the banner.
         */
        private Dialog dialog;

        LinearLayout leftLayout;
        TextView summaryText;
        TextView temperatureTypeText;
        TextView hourTimeText;
        TextView typeTimeText;
        TextView dayTimeText;
        TextView temperatureText;
        TextView temperatureMaxText;
        TextView temperatureMinText;
        TextView windSpeedText;
        ImageView thumbnailIcon;
        RecyclerView bannerHourlyRecycler;
        ImageView settingsIcon;
        ImageView cameraIcon;
        TextView addressText;
        UnlockBar unlockBar;

        TextView nameText;
        TextView humidityText;
        TextView precipitationText;
        TextView apparentTempText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView chanceOfRainText;
        TextView uvIndexText;
        TextView moonPhaseText;
        ImageView moonPhaseIcon;
        ImageView precipTypeIcon;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
        RecyclerView hourlyRecycler;
        RecyclerView dailyRecycler;

        LinearLayout bannerAdLayout;
        LinearLayout nativeAdTopLayout;
        LinearLayout nativeAdBottomLayout;

        TextView bannerTemperatureText;
        TextView bannerTemperatureTypeText;
        TextView bannerMaxTempText;
        TextView bannerMinTempText;
        TextView windDetailsText;
        TextView windSpeedDetailsText;
        TextView summaryDetailsText;

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }
    }
}
