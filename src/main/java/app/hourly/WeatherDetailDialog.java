/*
 * Builds and shows three pop-up dialogs that render one weather reading in the user's chosen
 * units: the current conditions, an extended detail view of those conditions, and a single daily
 * or hourly forecast entry. Each show method inflates its layout only on its first call and caches
 * the child views in fields; later calls reuse those views. On every call the method detaches the
 * cached view from its old parent, fills in the texts, wraps the view in a new Dialog, and shows
 * it. After showing, it stretches the window to full width, wraps the height and centres it, then
 * binds the close button to that new dialog. Raw temperatures are treated as Fahrenheit and
 * converted to Celsius unless the Fahrenheit preference is set. Wind, pressure and precipitation
 * units come from string preferences that are read again for each branch test.
 */
package app.hourly;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.WindSpeed;
import com.weather.forecast.weatherchannel.models.weather.Currently;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.text.DecimalFormat;

import app.core.DateTimeUtils;
import app.core.WeatherUtils;

/**
 * Holds the cached views for the three dialogs. Use one instance from the UI thread so the cached
 * views and their close listeners stay tied to the most recently shown dialog.
 */
public class WeatherDetailDialog {
  /**
   * Root views for the three dialogs. Each stays null until its show method first inflates it, and
   * is reused after that.
   */
  private View currentlyView;
  private View detailView;
  private View hourlyItemView;

  private ImageView moonPhaseImage;
  private ImageView closeWeatherDetailButton;
  View closeHourlyButton;

  private TextView currentDateText;
  private TextView weatherHumidityText;
  private TextView weatherRainChanceText;
  private TextView weatherPrecipitationText;
  private TextView weatherDewPointText;
  private TextView weatherCloudCoverText;
  private TextView weatherUvIndexText;
  private TextView weatherPressureText;
  private TextView weatherMoonPhaseText;

  private ImageView detailWeatherIcon;

  /**
   * Views of the daily/hourly dialog, bound once from hourlyItemView. Because they are reused,
   * each branch of showHourlyDialog must reset visibility as well as text.
   */
  TextView summaryText;
  TextView dateText;
  TextView temperatureText;
  TextView minTemperatureText;
  TextView maxTemperatureText;
  TextView typeTemperatureText;
  TextView humidityText;
  TextView rainChanceText;
  TextView precipitationText;
  TextView windSpeedText;
  TextView apparentTemperatureText;
  TextView dewPointText;
  TextView cloudCoverText;
  TextView pressureText;
  TextView windDirectionText;
  TextView dayText;
  TextView timeText;
  TextView ozoneText;
  TextView uvIndexText;
  TextView moonPhaseText;

  ImageView weatherIcon;

  LinearLayout temperatureLayout;
  LinearLayout minMaxTemperatureLayout;

  /**
   * Views of the current-conditions dialog; the sunrise, sunset and apparent-temperature views
   * below belong to the detail dialog instead.
   */
  private TextView currentHourText;
  private TextView currentTemperatureText;
  private TextView currentTypeTemperatureText;
  private TextView currentMaxTemperatureText;
  private TextView currentMinTemperatureText;
  private TextView currentWindText;
  private TextView currentRainProbabilityText;
  private TextView currentSummaryText;
  private TextView apparentTemperatureDetailText;
  private TextView sunriseText;
  private TextView sunsetText;

  private ImageView currentSummaryIcon;

  private ImageView currentCloseButton;
  private View currentContainerView;

  /**
   * Dismisses the dialog and logs any exception instead of passing it on to the click handler. The
   * view argument is not read.
   */
  private static void dismissDialog(Dialog dialog, View view) {
    try {
      dialog.dismiss();
    } catch (Exception ex) {
      DebugLog.loge(ex);
    }
  }

  /**
   * The preference is stored as a string. Boolean.parseBoolean gives true only for "true" in any
   * letter case, so a missing or null value selects the 24-hour format.
   */
  public boolean is12HourFormat(Context context) {
    return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
  }

  /**
   * Works the same way as the time-format flag: anything other than "true" means Celsius, so raw
   * Fahrenheit values are then converted.
   */
  public boolean isTemperatureFahrenheit(Context context) {
    return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
  }

  /**
   * Fills and shows the current-conditions dialog. The temperature and wind come from currently,
   * while the min/max come from the day entry data. Any exception in the try block is printed and
   * stops the method, so nothing is shown if the failure happens before the dialog is built.
   */
  public void showCurrentlyDialog(Context context, Currently currently, int timezoneOffset, DataDay data) {
    // Inflates with a null parent, so the view has no parent until setContentView attaches it to a
    // dialog.
    if (currentlyView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      currentlyView = inflater.inflate(R.layout.dialog_detail_currently, null);

      currentDateText = currentlyView.findViewById(R.id.tvDate);
      currentHourText = currentlyView.findViewById(R.id.tvHour);
      currentTemperatureText = currentlyView.findViewById(R.id.tvTemperature);
      currentTypeTemperatureText = currentlyView.findViewById(R.id.tvTypeTemperature);
      currentMaxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
      currentMinTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
      currentRainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
      currentWindText = currentlyView.findViewById(R.id.tvWind);
      currentSummaryText = currentlyView.findViewById(R.id.tvSummary);
      currentSummaryIcon = currentlyView.findViewById(R.id.iv_summary);
      currentCloseButton = currentlyView.findViewById(R.id.iv_close_dialog);
      currentContainerView = currentlyView.findViewById(R.id.rl_dialog_container);
    }

    try {
      // Detach the reused view from any previous dialog
      if (currentlyView.getParent() != null) {
        ((ViewGroup) currentlyView.getParent()).removeAllViews();
      }

      int icon = WeatherUtils.getWeatherIcon(currently.getIcon());

      // The check is case-sensitive. Any summary containing "Humid" replaces the mapped icon with
      // the humidity drawable.
      if (currently.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }
      currentSummaryIcon.setImageResource(icon);

      // Date and hour use the device clock shifted by timezoneOffset, not the reading's own
      // timestamp.
      currentDateText.setText(DateTimeUtils.formatDayAndDate(context, timezoneOffset));

      if (!is12HourFormat(context)) {
        currentHourText.setText(DateTimeUtils.formatCurrentTime(timezoneOffset, "HH:mm"));
      } else {
        currentHourText.setText(DateTimeUtils.formatCurrentTime(timezoneOffset, "hh:mm a"));
      }

      currentSummaryText.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));

      // In Fahrenheit mode the raw values are only rounded. For example, 71.6 shows as "72" with
      // the unit "F".
      if (isTemperatureFahrenheit(context)) {
        currentTemperatureText.setText("" + Math.round(currently.getTemperature()));
        currentMinTemperatureText.setText("" + Math.round(data.getTemperatureMin()));
        currentMaxTemperatureText.setText("" + Math.round(data.getTemperatureMax()));
        currentTypeTemperatureText.setText("F");
      } else {
        // Pads Celsius values from 1 to 9 to two digits. For example, 41°F converts to 5°C and
        // shows as "05". A value of 0, any negative value, and any value of 10 or more are shown
        // without padding.
        boolean belowTen = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10;
        if (belowTen & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
          currentTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
        } else {
          currentTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
        }
        currentMinTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin())));
        currentMaxTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax())));
        currentTypeTemperatureText.setText("C");
      }

      // Builds "(type) N%". The precipitation probability is a fractional string that is
      // multiplied by 100 and cast to int, which truncates. For example, "0.5" gives 50. A null
      // value is parsed as "0".
      StringBuilder stringBuilder =
          new StringBuilder().append("(").append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType())).append(")");

      try {
        // A probability string that does not parse as a float falls back to " 0", so the label
        // still ends in "0%".
        stringBuilder.append(" ")
            .append((int) (Float.parseFloat(currently.getPrecipProbability() != null ? currently.getPrecipProbability() : "0") * 100));
      } catch (NumberFormatException ex) {
        stringBuilder.append(" 0");
      }

      stringBuilder.append("%");

      // trim only removes whitespace at the two ends. A space inside the text, after the closing
      // bracket, stays.
      String s = stringBuilder.toString().trim();
      currentRainProbabilityText.setText(s);

      StringBuilder stringWindSpeedBuilder = new StringBuilder();

      // The default unit is Kmh, so a missing preference shows km values. Each converter result is
      // rounded to a whole number.
      if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        stringWindSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKmh(currently.getWindSpeed()))))
            .append(" ")
            .append(context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Ms.toString())) {
          stringWindSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToMs(currently.getWindSpeed()))))
              .append(" ")
              .append(context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Knot.toString())) {
        stringWindSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKnot(currently.getWindSpeed()))))
            .append(" ")
            .append(context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Fts.toString())) {
        stringWindSpeedBuilder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToFts(currently.getWindSpeed()))))
            .append(" ")
            .append(context.getString(R.string.distance_fts));
      } else {
        // Any unit string not matched above shows the raw wind speed, rounded, with the
        // distance_mi label.
        stringWindSpeedBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())))
            .append(" ")
            .append(context.getString(R.string.distance_mi));
      }

      // Shows the speed, then the bearing as a direction label.
      currentWindText.setText(stringWindSpeedBuilder.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), context)));

      // A new Dialog is created on every call, while its content view is the cached one. This is
      // why the view had to be detached first.
      Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(currentlyView);
      dialog.show();
      // The window attributes are set after show(). The values are copied from the current
      // attributes so that only the width, height and gravity change.
      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
      layoutParams.copyFrom(dialog.getWindow().getAttributes());
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
      layoutParams.gravity = Gravity.CENTER;
      dialog.getWindow().setAttributes(layoutParams);

      // Replaces any earlier listener, so the button always closes the dialog from the latest
      // call.
      currentCloseButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            dialog.dismiss();
          } catch (Exception ex) {
            DebugLog.loge(ex);
          }
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fills and shows the detail dialog from currently and from the first entry of the daily data,
   * which supplies sunrise, sunset and the moon phase. Exceptions are logged. A failure before the
   * dialog is created, such as a missing daily entry or a moon phase that does not parse, means no
   * dialog is shown.
   */
  public void showDetailDialog(Context context, WeatherEntity weatherEntity, Currently currently, int timezoneOffset) {
    if (detailView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      detailView = inflater.inflate(R.layout.dialog_weather_detail, null);

      weatherHumidityText = detailView.findViewById(R.id.tvHumidity);
      weatherRainChanceText = detailView.findViewById(R.id.tv_chance_of_rain);
      weatherPrecipitationText = detailView.findViewById(R.id.tvPrecipitation);
      apparentTemperatureDetailText = detailView.findViewById(R.id.tvWillHome);
      sunriseText = detailView.findViewById(R.id.tvSunrise);
      weatherDewPointText = detailView.findViewById(R.id.tvDewPoint);
      weatherCloudCoverText = detailView.findViewById(R.id.tvCloudCover);
      weatherUvIndexText = detailView.findViewById(R.id.tv_uv_index);
      weatherPressureText = detailView.findViewById(R.id.tvPressure);
      sunsetText = detailView.findViewById(R.id.tvSunset);
      weatherMoonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
      detailWeatherIcon = detailView.findViewById(R.id.ivWeatherHome);
      moonPhaseImage = detailView.findViewById(R.id.iv_moon_phases);
      closeWeatherDetailButton = detailView.findViewById(R.id.iv_close_dialog);
    }

    try {
      // Detach the reused view from any previous dialog
      if (detailView.getParent() != null) {
        ((ViewGroup) detailView.getParent()).removeAllViews();
      }

      // Uses the same icon rule as the current-conditions dialog: the mapped icon is replaced when
      // the summary contains "Humid".
      int icon = WeatherUtils.getWeatherIcon(currently.getIcon());

      if (currently.getSummary().contains("Humid")) icon = R.drawable.humidity;

      // Cloud cover and humidity arrive as fractions. For example, 0.456 × 100 = 45.6, which
      // rounds to "46%".
      weatherCloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
      detailWeatherIcon.setImageResource(icon);
      weatherHumidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");

      // Dew point and apparent temperature follow the Fahrenheit flag. In Celsius mode both are
      // converted and then rounded.
      if (isTemperatureFahrenheit(context)) {
        weatherDewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
        apparentTemperatureDetailText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
      } else {
        weatherDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        apparentTemperatureDetailText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
      }

      // Shows up to six fraction digits and drops trailing zeros, while always keeping at least
      // one integer digit. For example, 0.5 gives "0.5" and 2.0 gives "2".
      DecimalFormat mmFormat = new DecimalFormat("#0.######");

      // The mm branch converts the raw intensity. Any other preference shows the raw value with
      // the inch label.
      if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        weatherPrecipitationText.setText(
            String.valueOf(mmFormat.format(WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " + context.getString(
                R.string.unit_mm)));
      } else {
        weatherPrecipitationText.setText(mmFormat.format(currently.getPrecipIntensity()) + " " + context.getString(
            R.string.unit_in));
      }

      // The default is mbar. Both hPa and the fallback show the same rounded raw value and differ
      // only in their unit label. Only mmHg and inHg are converted.
      if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        weatherPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(currently.getPressure()))) + " " + context.getString(
            R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        weatherPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(currently.getPressure()))) + " " + context.getString(
            R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        weatherPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(
            R.string.unit_hPa));
      } else {
        weatherPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(
            R.string.unit_mbar));
      }

      // The number shown is truncated by the int cast, while the level text uses the full value.
      // For example, 6.8 shows as "6" followed by the level for 6.8.
      int uvIndex = (int) currently.getUvIndex();
      String uvDescribe = WeatherUtils.getUvIndexLevel(context, currently.getUvIndex());
      weatherUvIndexText.setText(uvIndex + " (" + uvDescribe + ")");

      StringBuilder stringBuilder =
          new StringBuilder().append("(").append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType())).append(")");

      // Uses the same rain-chance format and fallbacks as the current-conditions dialog.
      try {
        stringBuilder.append(" ")
            .append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
      } catch (NumberFormatException ex) {
        stringBuilder.append(" 0");
      }

      stringBuilder.append("%");

      String percentage = stringBuilder.toString().trim();

      weatherRainChanceText.setText(percentage);

      // Sunrise and sunset are epoch seconds, multiplied by 1000L to get milliseconds. Using a
      // long keeps large second values from overflowing int arithmetic.
      if (!is12HourFormat(context)) {
        sunriseText.setText(DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily()
            .getData()
            .get(0)
            .getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));

        sunsetText.setText(
            DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                timezoneOffset, "HH:mm"));
      } else {
        sunriseText.setText(
            DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                timezoneOffset, "hh:mm a"));

        sunsetText.setText(
            DateTimeUtils.formatDateWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                timezoneOffset, "hh:mm a"));
      }

      // The moon phase is stored as a string and parsed to a double for both the name and the
      // icon. A value that does not parse throws into the outer catch, before the dialog is
      // created.
      weatherMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()),
          context));
      moonPhaseImage.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily()
          .getData()
          .get(0)
          .getMoonPhase())));

      // Uses the same dialog construction and full-width, centred window setup as the
      // current-conditions dialog.
      Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(detailView);
      dialog.show();
      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
      layoutParams.copyFrom(dialog.getWindow().getAttributes());
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
      layoutParams.gravity = Gravity.CENTER;
      dialog.getWindow().setAttributes(layoutParams);
      // Rebinds the close button to the dialog created in this call.
      closeWeatherDetailButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            dialog.dismiss();
          } catch (Exception ex) {
            DebugLog.loge(ex);
          }
        }
      });
    } catch (Exception ex) {
      DebugLog.loge(ex);
    }
  }

  /**
   * Shows one forecast entry. dataDay takes priority over dataHour, and moonPhase is only read in
   * the hourly branch. There is no try block here, so exceptions, for example from parsing a moon
   * phase, reach the caller.
   */
  public void showHourlyDialog(Context context, DataDay dataDay, DataHour dataHour, int timezoneOffset, String moonPhase) {
    if (hourlyItemView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      hourlyItemView = inflater.inflate(R.layout.dialog_weather_detail_item, null);
      summaryText = hourlyItemView.findViewById(R.id.tv_summary_item);
      timeText = hourlyItemView.findViewById(R.id.tvTimeHour);
      dateText = hourlyItemView.findViewById(R.id.tvDateHourly);
      humidityText = hourlyItemView.findViewById(R.id.tvHumidity);
      rainChanceText = hourlyItemView.findViewById(R.id.tv_chance_of_rain);
      precipitationText = hourlyItemView.findViewById(R.id.tvPrecipitation);
      windSpeedText = hourlyItemView.findViewById(R.id.tvWidSpeed);
      apparentTemperatureText = hourlyItemView.findViewById(R.id.tvWillChill);
      dewPointText = hourlyItemView.findViewById(R.id.tvDewPoint);
      cloudCoverText = hourlyItemView.findViewById(R.id.tvCloudCover);
      pressureText = hourlyItemView.findViewById(R.id.tvPressure);
      weatherIcon = hourlyItemView.findViewById(R.id.ivWeather);
      temperatureText = hourlyItemView.findViewById(R.id.tvTemperature);
      minTemperatureText = hourlyItemView.findViewById(R.id.tvMinTemperature);
      maxTemperatureText = hourlyItemView.findViewById(R.id.tvMaxTemperature);
      windDirectionText = hourlyItemView.findViewById(R.id.tvWindDrect);
      dayText = hourlyItemView.findViewById(R.id.tvDay);
      typeTemperatureText = hourlyItemView.findViewById(R.id.tvTypeTemperature);
      temperatureLayout = hourlyItemView.findViewById(R.id.llTemperature);
      minMaxTemperatureLayout = hourlyItemView.findViewById(R.id.llMinMaxTemperature);
      ozoneText = hourlyItemView.findViewById(R.id.tv_ozone);
      uvIndexText = hourlyItemView.findViewById(R.id.tv_uv_index);
      moonPhaseText = hourlyItemView.findViewById(R.id.tv_moon_phases);
      closeHourlyButton = hourlyItemView.findViewById(R.id.iv_close_dialog);
    }

    // iconResource is assigned in all three branches before it is used.
    int iconResource;
    // Allows up to five fraction digits, one fewer than the detail dialog's precipitation format.
    DecimalFormat decimalFormat = new DecimalFormat("#0.#####");

    // The daily layout shows the day label and the min/max block and hides the single-temperature
    // block.
    if (dataDay != null) {
      dayText.setVisibility(View.VISIBLE);
      temperatureLayout.setVisibility(View.GONE);
      minMaxTemperatureLayout.setVisibility(View.VISIBLE);

      // The daily apparent temperature shown is the day's maximum, converted to Celsius unless the
      // Fahrenheit flag is set.
      if (isTemperatureFahrenheit(context)) {
        apparentTemperatureText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
        dewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
        maxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
        minTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
      } else {
        apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
        dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
        maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
        minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
      }

      // Uses the same precipitation unit rule as the detail dialog, with the five-digit format.
      if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.convertPrecipitationToMm(dataDay.getPrecipIntensity())) + " "
            + context.getString(R.string.unit_mm)));
      } else {
        precipitationText.setText(decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
      }

      // Uses the same pressure unit rule as the detail dialog: mmHg and inHg are converted, while
      // hPa and the fallback show the raw value.
      if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(dataDay.getPressure()))) + " " + context.getString(
            R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(dataDay.getPressure()))) + " " + context.getString(
            R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        pressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
      } else {
        pressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
      }

      // Uses the same wind unit rule as the current-conditions dialog: the default is Kmh and
      // unknown units fall back to the raw value with the mi label.
      if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKmh(dataDay.getWindSpeed())) + " " + context.getString(
            R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Ms.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Knot.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKnot(dataDay.getWindSpeed())) + " " + context.getString(
            R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Fts.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToFts(dataDay.getWindSpeed())) + " " + context.getString(
            R.string.distance_fts));
      } else {
        windSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(
            R.string.distance_mi));
      }

      // Uses the same UV display rule: the number is truncated and the level text uses the full
      // value.
      int uvIndex = (int) dataDay.getUvIndex();
      String uvDescribe = WeatherUtils.getUvIndexLevel(context, dataDay.getUvIndex());
      uvIndexText.setText(uvIndex + " (" + uvDescribe + ")");

      // Cloud cover is a fraction, multiplied by 100 and rounded, then followed by " %" with a
      // space, unlike the detail dialog.
      cloudCoverText.setText(Math.round(dataDay.getCloudCover() * 100.0) + " %");
      String date = WeatherUtils.getDayLabel(dataDay.getTime(), timezoneOffset, context);
      summaryText.setText(WeatherUtils.getSummaryText(dataDay.getSummary(), context));
      // dayText is made visible above but its text is set to empty, so it takes up space without
      // showing a label.
      dayText.setText("");
      dateText.setText(date);
      // For a day entry the time slot holds the date, formatted with the user's default date
      // pattern from the epoch seconds × 1000.
      timeText.setText(DateTimeUtils.formatDateWithPattern(dataDay.getTime() * 1000L, timezoneOffset,
          PreferenceHelper.getDefaultDateFormat(context)));
      humidityText.setText(String.valueOf(Math.round(dataDay.getHumidity() * 100.0)) + " %");
      temperatureText.setVisibility(View.GONE);
      windDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
      // In this branch the moon phase comes from the day entry, not from the moonPhase argument.
      moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

      StringBuilder stringBuilder =
          new StringBuilder().append("(").append(WeatherUtils.getPrecipTypeText(context, dataDay.getPrecipType())).append(")");

      try {
        stringBuilder.append(" ")
            .append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));
      } catch (NumberFormatException ex) {
        stringBuilder.append(" 0");
      }

      stringBuilder.append("%");

      String percentage = stringBuilder.toString().trim();
      rainChanceText.setText(percentage);

      ozoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));

      // Uses the same icon rule, with the humidity drawable overriding the mapped icon when the
      // summary contains "Humid".
      iconResource = WeatherUtils.getWeatherIcon(dataDay.getIcon());

      if (dataDay.getSummary().contains("Humid")) {
        iconResource = R.drawable.humidity;
      }
    } else if (dataHour != null) {
      dayText.setVisibility(View.GONE);
      temperatureLayout.setVisibility(View.VISIBLE);
      // Needed because the day branch sets this view to GONE and the view object is reused across
      // calls.
      temperatureText.setVisibility(View.VISIBLE);
      minMaxTemperatureLayout.setVisibility(View.GONE);

      if (isTemperatureFahrenheit(context)) {
        dewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
        apparentTemperatureText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
        temperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
        typeTemperatureText.setText("F");
      } else {
        dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
        apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
        temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
        typeTemperatureText.setText("C");
      }

      if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(dataHour.getPressure()))) + " " + context.getString(
            R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(dataHour.getPressure()))) + " " + context.getString(
            R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        pressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
      } else {
        pressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(
            R.string.unit_mbar));
      }

      if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.convertPrecipitationToMm(dataHour.getPrecipIntensity())) + " "
            + context.getString(R.string.unit_mm)));
      } else {
        precipitationText.setText(decimalFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(
            R.string.unit_in));
      }

      if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKmh(dataHour.getWindSpeed())) + " " + context.getString(
            R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Ms.toString())) {
        windSpeedText.setText(
            Math.round(WeatherUtils.convertWindSpeedToMs(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Knot.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKnot(dataHour.getWindSpeed())) + " " + context.getString(
            R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
          .equals(WindSpeed.Fts.toString())) {
        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToFts(dataHour.getWindSpeed())) + " " + context.getString(
            R.string.distance_fts));
      } else {
        windSpeedText.setText(
            Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
      }

      int uvIndex = (int) dataHour.getUvIndex();
      String uvDescribe = WeatherUtils.getUvIndexLevel(context, dataHour.getUvIndex());
      uvIndexText.setText(uvIndex + " (" + uvDescribe + ")");

      // Hourly entries show the clock time in the 24-hour or 12-hour pattern, while the date line
      // below uses DateTimeUtils.formatDateTime.
      if (!is12HourFormat(context)) {
        timeText.setText(
            DateTimeUtils.formatDateWithPattern(dataHour.getTime() * 1000L, timezoneOffset, "HH:mm"));
      } else {
        timeText.setText(
            DateTimeUtils.formatDateWithPattern(dataHour.getTime() * 1000L, timezoneOffset, "hh:mm a"));
      }

      summaryText.setText(WeatherUtils.getSummaryText(dataHour.getSummary(), context));
      dateText.setText(DateTimeUtils.formatDateTime(context, dataHour.getTime() * 1000L, timezoneOffset));
      cloudCoverText.setText(String.valueOf(Math.round(dataHour.getCloudCover() * 100.0)) + " %");
      humidityText.setText(String.valueOf(Math.round(dataHour.getHumidity() * 100.0)) + " %");
      windDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
      // Parses the moonPhase argument passed by the caller. A null or non-numeric string throws
      // here.
      moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

      StringBuilder stringBuilder =
          new StringBuilder().append("(").append(WeatherUtils.getPrecipTypeText(context, dataHour.getPrecipType())).append(")");

      try {
        stringBuilder.append(" ")
            .append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
      } catch (NumberFormatException ex) {
        stringBuilder.append(" 0");
      }

      stringBuilder.append("%");

      String percentage = stringBuilder.toString().trim();
      rainChanceText.setText(percentage);
      ozoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));

      iconResource = WeatherUtils.getWeatherIcon(dataHour.getIcon());

      if (dataHour.getSummary().contains("Humid")) {
        iconResource = R.drawable.humidity;
      }
    } else {
      // When both entries are null only the icon is set. Every text keeps what the previous call
      // wrote, or the layout defaults on the first call.
      iconResource = R.drawable.ic_cloudy_max;
    }

    // Runs after the branches, so each call sets the icon, including the fallback case.
    weatherIcon.setImageResource(iconResource);

    // Detach the reused view from any previous dialog
    if (hourlyItemView.getParent() != null) {
      ((ViewGroup) hourlyItemView.getParent()).removeAllViews();
    }

    // Uses the same dialog setup as the other two methods. This method has no surrounding try, so
    // a failure in show() or getWindow() reaches the caller.
    Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(hourlyItemView);
    dialog.show();

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(dialog.getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.gravity = Gravity.CENTER;

    dialog.getWindow().setAttributes(layoutParams);
    // The lambda captures this call's dialog, and binding it again replaces the listener from any
    // earlier call.
    closeHourlyButton.setOnClickListener(view -> {
      dismissDialog(dialog, view);
    });
  }
}
