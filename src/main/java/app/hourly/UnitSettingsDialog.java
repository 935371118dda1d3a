/*
 * Dialog for choosing the temperature unit, the time and date formats, and the wind speed,
 * pressure and precipitation units. Choices are held in the package-private fields until saved.
 * loadSettings fills these fields from preferences and sets the toggles and labels. The toggles
 * and the single-choice MaterialDialog pickers then overwrite the fields. Only the Done button's
 * saveSettings writes them back, notifies the AppState listeners and dismisses the dialog.
 * loadSettings runs again on each onResume, so choices that were not saved are reset to the stored
 * values whenever the dialog resumes.
 */
package app.hourly;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.WindSpeed;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.DateFormats;
import app.core.NotificationScheduler;
import app.core.WeatherUtils;
import app.state.AppState;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {

    private View rootView;
    /**
     * Set from getActivity() in onCreate. It is used for every preference read and for the
     * unit-name lookups.
     */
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
    /**
     * Picker labels, built on first use and then reused for as long as this dialog instance lives.
     * Their order must match the fixed index mapping in the matching on...Selected handler and the
     * order of the enum's values().
     */
    private List<String> precipitationOptions;
    private List<String> pressureOptions;
    private List<String> windSpeedOptions;

    /**
     * Choices not yet saved. saveSettings writes all six of them, including any that did not
     * change.
     */
    boolean fahrenheit = false;
    boolean use12HourFormat = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    private void saveSettings() {
        // The stored flags are compared before any of them is overwritten below, since the
        // comparison needs the old values. If either the temperature or the time format differs,
        // the ongoing notification is restarted when it is enabled, and all widgets are updated.
        if (!String.valueOf(fahrenheit).equals(String.valueOf(WeatherUtils.isFahrenheit(context)))
                || !String.valueOf(use12HourFormat).equals(String.valueOf(WeatherUtils.is12HourFormat(context)))) {
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                NotificationScheduler.startOngoingNotificationIfEnabled(getActivity());
            }
            WeatherUtils.updateAllWidgets(getContext());
        }
        // Each preference is written before its listeners are notified, so BaseFragment subclasses
        // that re-read preferences in their callbacks see the new value. Every event fires even
        // when its value did not change.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", fahrenheit + "", getActivity());
        AppState.temperatureUnitEvents.notifyListeners();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", use12HourFormat + "", getActivity());
        AppState.formatEvents.notifyTimeFormatChanged();
        PreferenceHelper.setDefaultDateFormat(getActivity(), dateFormat);
        AppState.formatEvents.notifyDateFormatChanged();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        AppState.windSpeedEvents.notifyListeners();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        AppState.pressureEvents.notifyListeners();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        AppState.precipitationEvents.notifyListeners();
        // Closes the dialog only after every setting has been written and announced.
        dismiss();
    }

    /**
     * Must run before loadSettings, which writes into the views found here.
     */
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
        // The four rows and the Done button all route to onClick, which picks an action by view
        // id.
        dateFormatRow.setOnClickListener(this);
        windSpeedRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // Toggling only updates the fields that hold unsaved choices. loadSettings calls
        // setChecked after assigning those fields, so any listener call it triggers writes back
        // the same value.
        temperatureToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onTemperatureToggled(compoundButton, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onTimeFormatToggled(compoundButton, isChecked));
        // Removes every colon from the shared precipitation label text. replaceAll treats ":" as a
        // regular expression, and it matches a literal colon.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void onTemperatureToggled(CompoundButton compoundButton, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton compoundButton, boolean isChecked) {
        use12HourFormat = isChecked;
    }


    private boolean onDateFormatSelected(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
        // i indexes DateFormats.PATTERNS directly, because showDateFormatDialog builds its list in
        // that order.
        dateFormat = DateFormats.PATTERNS[i];
        // Previews the current time in the chosen pattern.
        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // Returning true lets the single-choice dialog mark the chosen item.
        return true;
    }

    /**
     * Index 0 selects mm and index 1 selects in. Any other index leaves precipitationUnit
     * unchanged but still returns true.
     */
    private boolean onPrecipitationSelected(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
        if (i == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.mm));
        } else if (i == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.in));
        }
        return true;
    }

    /**
     * Indices 0 to 3 map to mmHg, inHg, hPa and mbar. For example, the third entry, index 2, sets
     * pressureUnit to Pressure.hPa.toString(). Any other index changes nothing.
     */
    private boolean onPressureSelected(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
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

    /**
     * Indices 0 to 4 map to Mph, Kmh, Ms, Knot and Fts. Any other index leaves the wind speed
     * choice as it was.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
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

    /**
     * The arguments bundle stays empty, because the dialog reads all of its values from
     * preferences.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingsDialog unitSettingsDialog = new UnitSettingsDialog();
        unitSettingsDialog.setArguments(bundle);
        return unitSettingsDialog;
    }

    /**
     * Unset units fall back to Kmh, mbar and mm. Enum.valueOf throws IllegalArgumentException if a
     * stored string matches no constant, so the stored strings must be names of enum constants.
     */
    private void loadSettings() {
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        dateFormat = PreferenceHelper.getDefaultDateFormat(context);
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        // The fields are assigned before setChecked, so any change listener fired by setChecked
        // writes back the same values.
        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheit);
        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getPressureUnitName(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.valueOf(precipitationUnit)));
    }

    /**
     * Each entry shows the current time formatted with a pattern, followed by that pattern in
     * parentheses. The list keeps the order of DateFormats.PATTERNS, which onDateFormatSelected
     * relies on when it indexes the array.
     */
    private void showDateFormatDialog() {
        List arrayList = new ArrayList();
        int i = 0;
        for (int i2 = 0; i2 < DateFormats.PATTERNS.length; i2++) {
            StringBuilder sb = new StringBuilder();
            sb.append(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i2]));
            sb.append(" (");
            sb.append(DateFormats.PATTERNS[i2]);
            sb.append(")");
            arrayList.add(sb.toString());
        }
        // Preselects the index of the pattern currently chosen. If nothing matches, index 0 is
        // preselected, and if the pattern appears more than once, the last match wins.
        int selected = 0;
        while (i < DateFormats.PATTERNS.length) {
            if (dateFormat.equals(DateFormats.PATTERNS[i])) {
                selected = i;
            }
            i++;
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_date_format).items(arrayList).itemsCallbackSingleChoice(selected, (dialog, view, position, charSequence) -> onDateFormatSelected(dialog, view, position, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private void showPrecipitationDialog() {
        // The labels are built once per dialog instance and then reused.
        if (precipitationOptions == null) {
            precipitationOptions = Precipitation.getList(context);
        }
        // The preselected index comes from a scan of Precipitation.values(), so it points at the
        // right label only if getList returns entries in enum order. An unit that matches nothing
        // preselects 0.
        int selected = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                selected = i;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_precipitation_unit).items(precipitationOptions).itemsCallbackSingleChoice(selected, (dialog, view, position, charSequence) -> onPrecipitationSelected(dialog, view, position, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private void showPressureDialog() {
        if (pressureOptions == null) {
            pressureOptions = Pressure.getList(context);
        }
        // Uses the same preselection as for precipitation, scanning Pressure.values(). An unit
        // that matches nothing preselects index 0, which is mmHg.
        int selected = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                selected = i;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_pressure_unit).items(pressureOptions).itemsCallbackSingleChoice(selected, (dialog, view, position, charSequence) -> onPressureSelected(dialog, view, position, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    private void showWindSpeedDialog() {
        if (windSpeedOptions == null) {
            windSpeedOptions = WindSpeed.getList(context);
        }
        // Uses the same preselection, scanning WindSpeed.values(). An unit that matches nothing
        // preselects index 0, which is Mph.
        int selected = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                selected = i;
            }
        }
        new MaterialDialog.Builder(getActivity()).title(R.string.lbl_choose_wind_speed_unit).items(windSpeedOptions).itemsCallbackSingleChoice(selected, (dialog, view, position, charSequence) -> onWindSpeedSelected(dialog, view, position, charSequence)).negativeText(R.string.button_cancel).build().show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // onCreate runs after the fragment is attached, so getActivity() already returns the host
        // activity here.
        context = getActivity();
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The order matters: bindViews must find the views before loadSettings fills them.
        rootView = layoutInflater.inflate(R.layout.dialog_unit_settings, viewGroup, false);
        bindViews();
        loadSettings();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current attributes first, so only width, height and gravity change.
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);
        // Reloads from preferences on every resume, overwriting any choices not yet saved. On the
        // first show, loadSettings runs twice, once from onCreateView and once here.
        loadSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    @Override
    public void onClick(View view) {
        // Any view id not listed here does nothing.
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
