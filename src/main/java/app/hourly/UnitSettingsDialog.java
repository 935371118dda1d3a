package app.hourly;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.e_2;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.WindSpeed;

import j2.f_2;

import java.util.ArrayList;
import java.util.List;

import app.core.DateFormats;
import app.core.NotificationScheduler;
import app.core.WeatherUtils;
import app.state.AppState;

/**
 * Edits unit and format settings. The fields hold pending choices, and nothing reaches preferences
 * until Done calls saveSettings.
 */
public class UnitSettingsDialog extends e_2 implements View.OnClickListener {

    private View rootView;
    private Context context;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView pressureText;
    private TextView dateFormatText;
    private TextView precipitationText;
    private TextView precipitationLabel;
    private View windSpeedRow;
    private View dateFormatRow;
    private View precipitationRow;
    private View pressureRow;
    private TextView windSpeedText;
    private View doneButton;
    private List<String> precipitationOptions;
    private List<String> pressureOptions;
    private List<String> windSpeedOptions;

    boolean fahrenheit = false;
    boolean use12HourFormat = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    private void saveSettings() {
        // Compares pending values with stored ones before anything is saved, because after the
        // writes below they would always match. Only a temperature or time-format change restarts
        // the notification and refreshes widgets.
        if (!String.valueOf(fahrenheit).equals(String.valueOf(WeatherUtils.isFahrenheit(context)))
                || !String.valueOf(use12HourFormat).equals(String.valueOf(WeatherUtils.is12HourFormat(context)))) {
            if (WeatherUtils.isNotificationEnabled(context)) {
                NotificationScheduler.startOngoingNotificationIfEnabled(F());
            }
            WeatherUtils.refreshWidgets(L());
        }
        // Each value is written before its notify call, so listeners read the new setting. Every
        // listener is notified even when its value did not change.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", fahrenheit + "", F());
        AppState.temperatureUnitEvents.notifyListeners();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", use12HourFormat + "", F());
        AppState.formatEvents.notifyTimeFormatChanged();
        PreferenceHelper.setDefaultDateFormat(F(), dateFormat);
        AppState.formatEvents.notifyDateFormatChanged();
        SharedPreference.setString(F(), "WIND_SPEED_UNIT", windSpeedUnit);
        AppState.windSpeedEvents.notifyListeners();
        SharedPreference.setString(F(), "PRESSURE_UNIT", pressureUnit);
        AppState.pressureEvents.notifyListeners();
        SharedPreference.setString(F(), "PRECIPITATION_UNIT", precipitationUnit);
        AppState.precipitationEvents.notifyListeners();
        F().onBackPressed();
    }

    private void bindViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = (TextView) rootView.findViewById(R.id.tv_precipitation);
        windSpeedText = (TextView) rootView.findViewById(R.id.tv_distance_format);
        windSpeedRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);
        dateFormatRow.setOnClickListener(this);
        windSpeedRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // Toggles only update the pending fields; preferences change on Done.
        temperatureToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onTemperatureToggled(compoundButton, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onTimeFormatToggled(compoundButton, isChecked));
        // Drops every colon from the shared label string.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void onTemperatureToggled(CompoundButton compoundButton, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton compoundButton, boolean isChecked) {
        use12HourFormat = isChecked;
    }


    private boolean onDateFormatSelected(f_2 dialog, View view, int i, CharSequence charSequence) {
        // i indexes DateFormats.patterns directly, because showDateFormatDialog builds its list in
        // that order.
        dateFormat = DateFormats.patterns[i];
        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        return true;
    }

    private boolean onPrecipitationSelected(f_2 dialog, View view, int i, CharSequence charSequence) {
        // Positions must match the order of Precipitation.getList(). Any other index leaves the
        // unit unchanged.
        if (i == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.mm));
        } else if (i == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.in));
        }
        return true;
    }

    private boolean onPressureSelected(f_2 dialog, View view, int i, CharSequence charSequence) {
        // Positions 0 to 3 map to mmHg, inHg, hPa and mbar, which must match Pressure.getList()
        // order. Other positions change nothing.
        if (i == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureText.setText(WeatherUtils.getPressureUnitName(context, Pressure.mmHg));
        } else if (i == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureText.setText(WeatherUtils.getPressureUnitName(context, Pressure.inHg));
        } else if (i == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureText.setText(WeatherUtils.getPressureUnitName(context, Pressure.hPa));
        } else if (i == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureText.setText(WeatherUtils.getPressureUnitName(context, Pressure.mbar));
        }
        return true;
    }

    private boolean onWindSpeedSelected(f_2 dialog, View view, int i, CharSequence charSequence) {
        // Positions 0 to 4 map to Mph, Kmh, Ms, Knot and Fts, which must match WindSpeed.getList()
        // order. Other positions change nothing.
        if (i == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Mph));
        } else if (i == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Kmh));
        } else if (i == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Ms));
        } else if (i == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Knot));
        } else if (i == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Fts));
        }
        return true;
    }

    public static UnitSettingsDialog newInstance() {
        // Starts with an empty argument bundle; the dialog takes all its state from preferences.
        Bundle bundle = new Bundle();
        UnitSettingsDialog unitSettingsDialog = new UnitSettingsDialog();
        unitSettingsDialog.T1(bundle);
        return unitSettingsDialog;
    }

    private void loadSettings() {
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        dateFormat = PreferenceHelper.getDefaultDateFormat(context);
        // When nothing is stored, the defaults are Kmh, mbar and mm. Values are saved with
        // toString() and read back with valueOf(), which throws IllegalArgumentException for a
        // string that names no constant.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        // Fields are set first, so the toggle listeners fired by setChecked only write back the
        // same values.
        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheit);
        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getPressureUnitName(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.valueOf(precipitationUnit)));
    }

    private void showDateFormatDialog() {
        // Each entry shows the current time in that pattern, followed by the pattern in
        // parentheses.
        List arrayList = new ArrayList();
        int i = 0;
        for (int i2 = 0; i2 < DateFormats.patterns.length; i2++) {
            StringBuilder sb = new StringBuilder();
            sb.append(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.patterns[i2]));
            sb.append(" (");
            sb.append(DateFormats.patterns[i2]);
            sb.append(")");
            arrayList.add(sb.toString());
        }
        int i3 = 0;
        // Preselects the stored pattern. With no match it stays at 0, and with duplicates the last
        // match wins.
        while (i < DateFormats.patterns.length) {
            if (dateFormat.equals(DateFormats.patterns[i])) {
                i3 = i;
            }
            i++;
        }
        new f_2.d_2(F()).v(R.string.lbl_choose_date_format).j(arrayList).l(i3, (dialog, view, position, charSequence) -> onDateFormatSelected(dialog, view, position, charSequence)).m(R.string.button_cancel).a().show();
    }

    private void showPrecipitationDialog() {
        // Option labels are built once and kept for the life of this dialog.
        if (precipitationOptions == null) {
            precipitationOptions = Precipitation.getList(context);
        }
        int i = 0;
        // Preselection follows values() order, which must match both getList() and the mapping in
        // onPrecipitationSelected. No match selects 0.
        for (int i2 = 0; i2 < Precipitation.values().length; i2++) {
            if (precipitationUnit.equals(Precipitation.values()[i2].toString())) {
                i = i2;
            }
        }
        new f_2.d_2(F()).v(R.string.lbl_choose_precipitation_unit).j(precipitationOptions).l(i, (dialog, view, position, charSequence) -> onPrecipitationSelected(dialog, view, position, charSequence)).m(R.string.button_cancel).a().show();
    }

    private void showPressureDialog() {
        if (pressureOptions == null) {
            pressureOptions = Pressure.getList(context);
        }
        int i = 0;
        // The same rule applies here: values() order must match getList() and onPressureSelected.
        for (int i2 = 0; i2 < Pressure.values().length; i2++) {
            if (pressureUnit.equals(Pressure.values()[i2].toString())) {
                i = i2;
            }
        }
        new f_2.d_2(F()).v(R.string.lbl_choose_pressure_unit).j(pressureOptions).l(i, (dialog, view, position, charSequence) -> onPressureSelected(dialog, view, position, charSequence)).m(R.string.button_cancel).a().show();
    }

    private void showWindSpeedDialog() {
        if (windSpeedOptions == null) {
            windSpeedOptions = WindSpeed.getList(context);
        }
        int i = 0;
        // The same rule applies here: values() order must match getList() and onWindSpeedSelected.
        for (int i2 = 0; i2 < WindSpeed.values().length; i2++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i2].toString())) {
                i = i2;
            }
        }
        new f_2.d_2(F()).v(R.string.lbl_choose_wind_speed_unit).j(windSpeedOptions).l(i, (dialog, view, position, charSequence) -> onWindSpeedSelected(dialog, view, position, charSequence)).m(R.string.button_cancel).a().show();
    }

    @Override
    public void L0(Bundle bundle) {
        // bindViews and loadSettings read context, so it has to be set before they run.
        context = F();
        super.L0(bundle);
    }

    @Override
    public View Q0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.dialog_unit_settings, viewGroup, false);
        // bindViews must come before loadSettings, which writes into the views that bindViews
        // looks up.
        bindViews();
        loadSettings();
        // Window feature 1 is Window.FEATURE_NO_TITLE.
        n2().requestWindowFeature(1);
        return rootView;
    }

    @Override
    public void h1() {
        super.h1();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current attributes first, so only width, height and gravity change. -1 is
        // MATCH_PARENT, -2 is WRAP_CONTENT and 17 is Gravity.CENTER.
        layoutParams.copyFrom(n2().getWindow().getAttributes());
        layoutParams.width = -1;
        layoutParams.height = -2;
        layoutParams.gravity = 17;
        n2().getWindow().setAttributes(layoutParams);
        // Reloads stored values, discarding any pending picks that were not saved.
        loadSettings();
    }

    @Override
    public void l1(View view, Bundle bundle) {
        super.l1(view, bundle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                saveSettings();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
        }
    }
}
