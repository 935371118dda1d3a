/*
 * Shows the widget settings screen: five switches backed by WidgetSettings and a row that opens
 * the opacity editor. On creation it binds the views and restores each switch from the stored
 * settings. When the stored dark-background flag is set, it also shows a dark backdrop and turns
 * the labels white. Each switch handler writes its new value straight back to WidgetSettings, and
 * only the show-settings switch also refreshes every placed widget at once. The opacity editor is
 * pushed as a fragment, and the back handler restores the toolbar title when leaving it.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;

import java.util.Objects;

import app.widget.WidgetSettings;

import base.BaseActivity;

import app.core.FragmentUtils2;
import app.core.WeatherUtils;

public class AppWidgetSettingActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.switch_show_setting_on_widget)
    SwitchCompat switchShowSettingOnWidget;
    @BindView(R.id.switch_open_calendar)
    SwitchCompat switchOpenCalendar;
    @BindView(R.id.switch_open_alarm)
    SwitchCompat switchOpenAlarm;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_arrow_widget_opacity)
    AppCompatImageView ivArrowWidgetOpacity;
    @BindView(R.id.tv_change_opacity)
    TextView tvChangeOpacity;
    @BindView(R.id.tv_show_setting_option)
    TextView tvShowSettingOption;
    @BindView(R.id.tv_open_calendar)
    TextView tvOpenCalendar;
    @BindView(R.id.tv_open_alarm)
    TextView tvOpenAlarm;
    @BindView(R.id.switch_show_current_location)
    SwitchCompat switchShowCurrentLocation;
    @BindView(R.id.switch_show_date_time)
    SwitchCompat switchShowDateTime;
    @BindView(R.id.tv_show_current_location)
    TextView tvShowCurrentLocation;

    @Override
    protected ViewGroup getBannerContainer() {
        // Returns the bound ads frame, which stays null until ButterKnife.bind has run in
        // onCreate.
        return frAdsContainer;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_settings);
        // Must come after setContentView, because binding searches the inflated layout. It must
        // also come before every use of the bound views below.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The switch listeners are already attached by bind. Any switch whose stored value differs
        // from its layout state therefore fires its handler here and writes that same value back.
        // For the show-settings switch, this also refreshes all widgets.
        loadSwitchStates();

        applyDarkBackground();
    }

    public void applyDarkBackground() {
        boolean darkBg = SharedPreference.getBoolean(
                this, "KEY_DARK_BACKGROUND_ENABLE", Boolean.FALSE);
        // With the flag off, only the backdrop is hidden; label colours and the arrow icon keep
        // their layout values.
        if (!darkBg) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
            tvChangeOpacity.setTextColor(Color.WHITE);
            tvShowSettingOption.setTextColor(Color.WHITE);
            tvOpenCalendar.setTextColor(Color.WHITE);
            tvOpenAlarm.setTextColor(Color.WHITE);
            tvShowCurrentLocation.setTextColor(Color.WHITE);
            ivArrowWidgetOpacity.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }
    }

    public void loadSwitchStates() {
        switchShowSettingOnWidget.setChecked(
                WidgetSettings.isShowSettingOnWidget(this));
        switchOpenCalendar.setChecked(
                WidgetSettings.isCalendarOnDateClick(this));
        switchOpenAlarm.setChecked(
                WidgetSettings.isAlarmOnTimeClick(this));
        switchShowCurrentLocation.setChecked(
                WidgetSettings.isShowLocationName(this));
        switchShowDateTime.setChecked(
                WidgetSettings.isShowDateTime(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // onBackPressed runs first, so an open opacity fragment is popped and the title reset
        // before the default up handling.
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // The only fragment this screen pushes is the opacity editor, so a non-empty back stack
        // means it is showing. The settings title is put back before super pops it.
        if (count > 0) {
            Objects.requireNonNull(getSupportActionBar())
                    .setTitle(R.string.lbl_widget_settings);
        }
        super.onBackPressed();
    }

    @OnCheckedChanged(R.id.switch_show_setting_on_widget)
    void onCheckedChangeShowSetting(CompoundButton compoundButton, boolean b) {
        WidgetSettings.setShowSettingOnWidget(this, b);
        // Only this setting triggers an immediate refresh of all widgets; the other switches just
        // store their value.
        WeatherUtils.updateAllWidgets(this);
    }

    @OnCheckedChanged(R.id.switch_open_calendar)
    void onCheckedChangeOpenCalendar(CompoundButton compoundButton, boolean b) {
        WidgetSettings.setCalendarOnDateClick(this, b);
    }

    @OnCheckedChanged(R.id.switch_open_alarm)
    void onCheckedChangeOpenAlarm(CompoundButton compoundButton, boolean b) {
        WidgetSettings.setAlarmOnTimeClick(this, b);
    }

    @OnCheckedChanged(R.id.switch_show_current_location)
    void onCheckedChangeShowCurrentLocationName(CompoundButton compoundButton, boolean b) {
        WidgetSettings.setShowLocationName(this, b);
    }

    @OnCheckedChanged(R.id.switch_show_date_time)
    void onCheckedChangeShowDateTime(CompoundButton compoundButton, boolean b) {
        WidgetSettings.setShowDateTime(this, b);
    }

    @OnClick(R.id.rl_change_opacity)
    void onChangeOpacity() {
        // The title changes before the fragment is shown, and onBackPressed sets it back to the
        // settings title.
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.lbl_change_opacity);
        FragmentUtils2.showFragment(
                ChangeOpacityFragment.newInstance(),
                true,
                "ChangeOpacityFragment",
                getSupportFragmentManager(),
                R.id.fragment_container);
    }
}
