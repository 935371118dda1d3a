/*
 * Wires AppWidgetSettingActivity's views and handlers to the inflated settings layout, and later
 * undoes that wiring. The constructor fills each annotated field by id. For the five switches it
 * also installs a checked-change listener that forwards to the matching activity method, and for
 * the opacity row it installs a click listener. Views that carry listeners are kept in their own
 * fields, because unbind needs them after the activity's fields have been nulled. unbind must
 * follow the constructor and may run only once.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.forecast.weatherchannel.R;

/**
 * <p>
 * View binding class to work with ButterKnife annotation
 * for {@link AppWidgetSettingActivity} class.
 *
 */
public class AppWidgetSettingActivity_ViewBinding implements Unbinder
{
	private AppWidgetSettingActivity target;

	/**
	 * Kept so unbind can detach the listeners. The opacity row has no activity field, so the field
	 * below is its only reference.
	 */
	private View showSettingSwitchView;
	private View openCalendarSwitchView;
	private View openAlarmSwitchView;
	private View currentLocationSwitchView;
	private View dateTimeSwitchView;
	private View changeOpacityView;

	@UiThread
	public AppWidgetSettingActivity_ViewBinding(AppWidgetSettingActivity target, View source)
	{
		// Stored so unbind can reach the activity. Once unbind sets it to null, the binding counts
		// as cleared.
		this.target = target;

		target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
		// Found as a plain View first, so one lookup serves both the typed field and the listener.
		// The message names both users, for the error raised if the id is missing.
		View switch_show_setting_onView = Utils.findRequiredView(source, R.id.switch_show_setting_on_widget, "field 'switchShowSettingOnWidget' and method 'onCheckedChangeShowSetting'");
		target.switchShowSettingOnWidget = Utils.castView(switch_show_setting_onView, R.id.switch_show_setting_on_widget, "field 'switchShowSettingOnWidget'", SwitchCompat.class);
		showSettingSwitchView = switch_show_setting_onView;
		((CompoundButton) switch_show_setting_onView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
				CompoundButton p0,
				boolean p1
			) {
                // Forwards every change, including ones caused by setChecked in code, so the
                // activity's loadSwitchStates also reaches these handlers.
                target.onCheckedChangeShowSetting(p0, p1);
            }
        });
        View switch_open_calendarView = Utils.findRequiredView(source, R.id.switch_open_calendar, "field 'switchOpenCalendar' and method 'onCheckedChangeOpenCalendar'");
		target.switchOpenCalendar = Utils.castView(switch_open_calendarView, R.id.switch_open_calendar, "field 'switchOpenCalendar'", SwitchCompat.class);
		openCalendarSwitchView = switch_open_calendarView;
		((CompoundButton) switch_open_calendarView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
				CompoundButton p0,
				boolean p1
			) {
                target.onCheckedChangeOpenCalendar(p0, p1);
            }
        });
        View switch_open_alarmView = Utils.findRequiredView(source, R.id.switch_open_alarm, "field 'switchOpenAlarm' and method 'onCheckedChangeOpenAlarm'");
		target.switchOpenAlarm = Utils.castView(switch_open_alarmView, R.id.switch_open_alarm, "field 'switchOpenAlarm'", SwitchCompat.class);
		openAlarmSwitchView = switch_open_alarmView;
		((CompoundButton) switch_open_alarmView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
				CompoundButton p0,
				boolean p1
			) {
                target.onCheckedChangeOpenAlarm(p0, p1);
            }
        });
        // These views have no handlers, so a typed lookup alone is enough.
        target.frAdsContainer = Utils.findRequiredViewAsType(source, R.id.fr_ads_container, "field 'frAdsContainer'", FrameLayout.class);
		target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
		target.ivArrowWidgetOpacity = Utils.findRequiredViewAsType(source, R.id.iv_arrow_widget_opacity, "field 'ivArrowWidgetOpacity'", AppCompatImageView.class);
		target.tvChangeOpacity = Utils.findRequiredViewAsType(source, R.id.tv_change_opacity, "field 'tvChangeOpacity'", TextView.class);
		target.tvShowSettingOption = Utils.findRequiredViewAsType(source, R.id.tv_show_setting_option, "field 'tvShowSettingOption'", TextView.class);
		target.tvOpenCalendar = Utils.findRequiredViewAsType(source, R.id.tv_open_calendar, "field 'tvOpenCalendar'", TextView.class);
		target.tvOpenAlarm = Utils.findRequiredViewAsType(source, R.id.tv_open_alarm, "field 'tvOpenAlarm'", TextView.class);
		View switch_show_current_locationView = Utils.findRequiredView(source, R.id.switch_show_current_location, "field 'switchShowCurrentLocation' and method 'onCheckedChangeShowCurrentLocationName'");
		target.switchShowCurrentLocation = Utils.castView(switch_show_current_locationView, R.id.switch_show_current_location, "field 'switchShowCurrentLocation'", SwitchCompat.class);
		currentLocationSwitchView = switch_show_current_locationView;
		((CompoundButton) switch_show_current_locationView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
				CompoundButton p0,
				boolean p1
			) {
                target.onCheckedChangeShowCurrentLocationName(p0, p1);
            }
        });
        View switch_show_date_timeView = Utils.findRequiredView(source, R.id.switch_show_date_time, "field 'switchShowDateTime' and method 'onCheckedChangeShowDateTime'");
		target.switchShowDateTime = Utils.castView(switch_show_date_timeView, R.id.switch_show_date_time, "field 'switchShowDateTime'", SwitchCompat.class);
		dateTimeSwitchView = switch_show_date_timeView;
		((CompoundButton) switch_show_date_timeView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
				CompoundButton p0,
				boolean p1
			) {
                target.onCheckedChangeShowDateTime(p0, p1);
            }
        });
        target.tvShowCurrentLocation = Utils.findRequiredViewAsType(source, R.id.tv_show_current_location, "field 'tvShowCurrentLocation'", TextView.class);
		// The row is bound only for its click; the activity holds no field for it.
		View rl_change_opacityView = Utils.findRequiredView(source, R.id.rl_change_opacity, "method 'onChangeOpacity'");
		changeOpacityView = rl_change_opacityView;
		// ButterKnife's debouncing listener suppresses clicks that arrive in quick succession, so
		// a double tap calls onChangeOpacity once.
		rl_change_opacityView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onChangeOpacity();
            }
        });
    }

	@Override
	@CallSuper
	public void unbind()
	{
		AppWidgetSettingActivity target = this.target;
		// A second call throws here, because the first call has already cleared target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Nulling these fields lets the destroyed activity drop its view references. Any later use
		// of them inside the activity would throw NullPointerException.
		target.toolbar = null;
		target.switchShowSettingOnWidget = null;
		target.switchOpenCalendar = null;
		target.switchOpenAlarm = null;
		target.frAdsContainer = null;
		target.ivDarkBackground = null;
		target.ivArrowWidgetOpacity = null;
		target.tvChangeOpacity = null;
		target.tvShowSettingOption = null;
		target.tvOpenCalendar = null;
		target.tvOpenAlarm = null;
		target.switchShowCurrentLocation = null;
		target.switchShowDateTime = null;
		target.tvShowCurrentLocation = null;

		((CompoundButton) showSettingSwitchView).setOnCheckedChangeListener(null);
		// Each listener captured the constructor's target parameter, not this field, so it must be
		// detached explicitly. Otherwise later toggles would still call into the unbound activity.
		showSettingSwitchView = null;
		((CompoundButton) openCalendarSwitchView).setOnCheckedChangeListener(null);
		openCalendarSwitchView = null;
		((CompoundButton) openAlarmSwitchView).setOnCheckedChangeListener(null);
		openAlarmSwitchView = null;
		((CompoundButton) currentLocationSwitchView).setOnCheckedChangeListener(null);
		currentLocationSwitchView = null;
		((CompoundButton) dateTimeSwitchView).setOnCheckedChangeListener(null);
		dateTimeSwitchView = null;
		// The opacity row's click listener is removed the same way; the row had no activity field
		// to null.
		changeOpacityView.setOnClickListener(null);
		changeOpacityView = null;
	}
}
