/*
 * Shows a weather summary for one address in a floating window that can appear over other apps,
 * and reacts to its buttons and back key. show() must come first: it stores the context, address
 * and entity, binds the views into the annotated fields, builds the window, then calls
 * populateWeather(), which picks today's daily entry through findCurrentDay(). Each layout change
 * (weather filled in, ad added or hidden) schedules a delayed pass that sizes the background image
 * to the measured content height. The button handlers share openMainActivity() and
 * dismissDialog().
 */
package com.weather.forecast.weatherchannel.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.BaseApplication;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.Currently;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.LockScreenService;

import java.util.List;
import java.util.Objects;

import consent.AdConsent;

import org.greenrobot.eventbus.EventBus;

import app.core.WeatherUtils;
import app.core.BackgroundResources;
import app.core.DateTimeUtils;

import app.utils.AdViewUtils;

import events.AddressChangeEvent;

public class WeatherNewsDialog {

    /**
     * Set by show() and read by the later calls; the address supplies the label and, with the
     * entity, the offset for the clock.
     */
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tv_temp_min)
    TextView tvTempMin;
    @BindView(R.id.tv_temp_min_unit)
    TextView tvTempMinUnit;
    @BindView(R.id.tv_temp_max)
    TextView tvTempMax;
    @BindView(R.id.tv_temp_max_unit)
    TextView tvTempMaxUnit;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.rl_container)
    RelativeLayout rlContainer;

    /**
     * Set by the binding in show(); a second unbind throws, so releaseBindings() should run at
     * most once per show().
     */
    private Unbinder unbinder;
    /**
     * Counts taps on the background; it is never reset, so once it reaches 2 every later tap also
     * opens the app.
     */
    private int clickCount = 0;
    private Dialog dialog;

    /**
     * Incremented for every back-key event, press and release alike; see handleBackKey().
     */
    private int exitPressCount = 0;

    public void releaseBindings() {

        if (unbinder != null) {

            unbinder.unbind();
        }
    }

    /**
     * Stops LockScreenService only if UtilsLib reports it running; a failure from stopService is
     * printed and ignored, so the caller still goes on to dismiss.
     */
    private void stopLockScreenService() {

        if (UtilsLib.isServiceRunning(context, LockScreenService.class)) {

            try {

                context.stopService(new Intent(context, LockScreenService.class));

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    /**
     * The field is cleared only after a real dismiss; the listener passed to show() fires here,
     * unlike in hideDialog().
     */
    private void dismissDialog() {

        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();

            dialog = null;
        }
    }

    /**
     * Finds today by formatting each entry and the current time as dd-MM-yyyy with the entity's
     * offset, so the location's calendar day is used rather than the device's; entry times are in
     * seconds, hence * 1000L. With no match the first entry is used. An empty list or missing
     * daily block throws, is logged and gives null, which makes populateWeather fail and dismiss.
     */
    private DataDay findCurrentDay() {

        if (weatherEntity == null) {

            return null;
        }

        try {

            List<DataDay> data = weatherEntity.getDaily()
                    .getData();

            for (int i = 0; i < data.size(); i++) {

                if (DateTimeUtils.formatDateWithPattern(data.get(i)
                                .getTime() * 1000L,
                        weatherEntity.getOffsetMillis(),
                        "dd-MM-yyyy")
                        .equals(DateTimeUtils.formatDateWithPattern(System.currentTimeMillis(),
                                weatherEntity.getOffsetMillis(),
                                "dd-MM-yyyy"))) {

                    return data.get(i);
                }
            }

            return data.get(0);

        } catch (Exception ex) {

            DebugLog.loge(ex);

            return null;
        }
    }

    /**
     * Sizes the background image to rlContainer's measured height so it covers the card; before
     * layout that height is 0, so 600 px is used. The cast to FrameLayout.LayoutParams holds only
     * while the image's parent is a FrameLayout; a mismatch is caught and printed.
     */
    private void updateBackgroundHeight() {

        try {

            int height = rlContainer.getMeasuredHeight();

            DebugLog.loge("height: " + height);

            if (height <= 0) {

                height = 600;
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();

            params.height = height;

            ivBackgroundWeatherNews.setLayoutParams(params);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Posting to rlContainer's queue runs the resize after pending layout; the null check covers
     * calls after the fields were unbound.
     */
    private void scheduleHeightUpdate() {

        if (rlContainer != null) {

            rlContainer.post(this::updateBackgroundHeight);
        }
    }

    /**
     * Returning false leaves the event unconsumed, but setCancelable(false) stops back from
     * closing the dialog, so only this count does: the first press and release give 1 and 2
     * (toast), the second press and release give 3 and 4 (dismiss).
     */
    private boolean handleBackKey(Context context, DialogInterface dialog, int keyCode, KeyEvent event) {

        // Key events arrive for both press and release: warn on the first press, close on the second
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            exitPressCount += 1;

            if (exitPressCount == 2) {

                UtilsLib.showToast(context, R.string.msg_press_again_to_exit_dialog);
            }

            if (exitPressCount == 4) {

                dismissDialog();
            }
        }

        return false;
    }

    // The app is opened only on the second tap on the background
    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {

        clickCount += 1;

        if (clickCount >= 2) {

            openMainActivity();

            dismissDialog();
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {

        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {

        openMainActivity();

        dismissDialog();
    }

    /**
     * Stops the service and closes the dialog; when the app is not in the foreground MainActivity
     * is started with the OPEN_APP_SETTINGS extra, and in every case OPEN_NAV_MENU is posted on
     * the default EventBus.
     */
    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {

        stopLockScreenService();

        dismissDialog();

        if (!BaseApplication.isForeground()) {

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // finishes activities above an existing MainActivity instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        EventBus.getDefault()
                .post(AddressChangeEvent.OPEN_NAV_MENU);
    }

    private void openMainActivity() {

        stopLockScreenService();

        if (!BaseApplication.isForeground()) {

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * A null adView is ignored; otherwise it is added and the background resized once the new
     * height settles.
     */
    public void showAdView(View adView) {

        if (adView != null) {

            AdViewUtils.addAdView(llAdsWeatherNews, adView);

            scheduleLayoutCheck();
        }
    }

    /**
     * Hides the ad area, as when the banner failed to load, and lets the background follow the new
     * height.
     */
    public void hideAdView() {

        if (llAdsWeatherNews != null) {

            llAdsWeatherNews.setVisibility(View.GONE);

            scheduleLayoutCheck();
        }
    }

    /**
     * Waits 250 ms on a Handler tied to the calling thread's Looper before posting the resize, so
     * the caller must be on a Looper thread such as the main thread.
     */
    void scheduleLayoutCheck() {

        new Handler().postDelayed(this::scheduleHeightUpdate, 250);
    }

    /**
     * Removes the dismiss listener first, so the caller passed to show() is not notified; the
     * dialog field stays set.
     */
    public void hideDialog() {

        if (dialog != null) {

            dialog.setOnDismissListener(null);

            dialog.dismiss();
        }
    }

    /**
     * Any exception while filling, such as a null day or address, is caught, the dialog dismissed
     * if showing and the trace printed.
     */
    @SuppressLint("DefaultLocale")
    public void populateWeather(WeatherEntity weatherEntity) {

        DebugLog.loge("");

        this.weatherEntity = weatherEntity;

        try {

            Currently currently = weatherEntity.getCurrently();

            DataDay day = findCurrentDay();

            containerWeatherNews.setVisibility(View.VISIBLE);

            int h = WeatherUtils.getTimeOffset(address, this.weatherEntity);

            int animRes = WeatherUtils.getWeatherIcon(currently.getIcon());

            int bgRes;

            // The check is case-sensitive; a match replaces the icon chosen from the icon code.
            if (currently.getSummary()
                    .contains("Humid")) {

                animRes = R.drawable.humidity;
            }

            bgRes = BackgroundResources.getBackgroundDrawable(currently.getIcon());

            // The dark background preference overrides the condition-based background in every
            // case.
            if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {

                bgRes = R.drawable.dark_widget_bg;
            }

            ivBackgroundWeatherNews.setImageResource(bgRes);

            ivSummary.setImageResource(animRes);

            String date = DateTimeUtils.formatDayAndDate(context, weatherEntity.getOffsetMillis());

            tvDate.setText(date);

            tvHour.setText(DateTimeUtils.formatCurrentTime(h, "HH:mm"));

            // Cleared first so an earlier suffix does not linger in 24-hour mode; the 12-hour
            // branch overwrites both time and suffix.
            tvHourType.setText("");

            if (WeatherUtils.is12HourFormat(context)) {

                tvHour.setText(DateTimeUtils.formatCurrentTime(h, "hh:mm"));

                tvHourType.setText(DateTimeUtils.formatCurrentTime(h, "a"));
            }

            tvSummary.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));

            tvAddressName.setText(address.getFormatted_address());

            // Here the daily values are shown as stored, so they are treated as Fahrenheit: 71.6
            // rounds to "72" with unit "F". The other branch passes each through
            // WeatherUtils.fahrenheitToCelsius before rounding.
            if (WeatherUtils.isFahrenheit(context)) {

                tvTempMax.setText(String.format("%d", Math.round(day.getTemperatureMax())));

                tvTempMin.setText(String.format("%d", Math.round(day.getTemperatureMin())));

                tvMinTemperature.setText(String.format("%d", Math.round(day.getTemperatureMin())));

                tvMaxTemperature.setText(String.format("%d", Math.round(day.getTemperatureMax())));

                tvTempMinUnit.setText("F");

                tvTempMaxUnit.setText("F");

            } else {

                tvTempMax.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));

                tvTempMin.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));

                tvMinTemperature.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));

                tvMaxTemperature.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));

                tvTempMinUnit.setText("C");

                tvTempMaxUnit.setText("C");
            }

            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());

            String deg = WeatherUtils.getWindDirection(currently.getWindBearing(), context);

            tvWind.setText(windSpeed + ", " + deg);

            // Built as "(type) NN%": "0.35" gives 35, and the int cast truncates, so "0.359" also
            // gives 35. A null probability counts as "0"; an unparseable one is caught and 0
            // appended instead.
            StringBuilder rainProbability = new StringBuilder();

            rainProbability.append("(")
                    .append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType()))
                    .append(")");

            try {

                rainProbability.append(" ");

                float d = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());

                rainProbability.append((int) (d * 100));

            } catch (NumberFormatException ex) {

                rainProbability.append(" 0");
            }

            rainProbability.append("%");

            tvRainProbability.setText(rainProbability.toString()
                    .trim());

            scheduleLayoutCheck();

        } catch (Exception ex) {

            dismissDialog();

            ex.printStackTrace();
        }
    }

    /**
     * Steps run in this order: inflate and bind, build the settings link, configure a title-less,
     * non-cancelable, transparent overlay window, fill the weather, attach the back-key handler,
     * show, then size the card and report to AdConsent. Any exception is logged and leaves the
     * dialog as far as it got.
     */
    public void show(Context context, Address address, WeatherEntity weatherEntity, DialogInterface.OnDismissListener onDismissListener) {

        try {

            this.context = context;

            this.address = address;

            this.weatherEntity = weatherEntity;

            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_weather_news, null);

            unbinder = ButterKnife.bind(this, view);

            // Description in white followed by the underlined settings label in blue; API 24+ uses
            // the flags overload of fromHtml.
            String html = "<font color=\"#FFFFFF\">" + context.getString(R.string.lbl_turn_off_feature_description)
                    + "</font> <u><font color=\"#42A8D0\">" + context.getString(R.string.lbl_app_settings) + "</font></u>";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                tvLinkToAppSettings.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));

            } else {

                tvLinkToAppSettings.setText(Html.fromHtml(html));
            }

            dialog = new Dialog(this.context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Objects.requireNonNull(dialog.getWindow())
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setCancelable(false);

            dialog.setCanceledOnTouchOutside(false);

            dialog.setContentView(view);

            // TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before it, let the window
            // show without an activity; both need the overlay permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                dialog.getWindow()
                        .setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

            } else {

                dialog.getWindow()
                        .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            dialog.setOnDismissListener(onDismissListener);

            // Copies the current attributes so the window type set above is kept, then only width,
            // height and gravity change.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.copyFrom(dialog.getWindow()
                    .getAttributes());

            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            layoutParams.gravity = Gravity.CENTER;

            dialog.getWindow()
                    .setAttributes(layoutParams);

            // Runs after setContentView, and its delayed resize fires after show() below.
            populateWeather(weatherEntity);

            dialog.setOnKeyListener((dialog, keyCode, event) -> handleBackKey(context, dialog, keyCode, event));

            dialog.show();

            if (AdConsent.canTurnOffFeature(this.context)) {

                llTurnOffFeature.setVisibility(View.VISIBLE);

            } else {

                llTurnOffFeature.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();

            // Fixes the card at 326 dp, converted to pixels, while the window spans the full
            // width.
            params.width = UtilsLib.convertDPtoPixel(this.context, 326);

            containerWeatherNews.setLayoutParams(params);

            // Reached only if nothing above threw.
            AdConsent.markNewsShown(this.context);

            AdConsent.updateNewsState(this.context);

        } catch (Exception ex) {

            DebugLog.loge(ex);
        }
    }
}
