/*
 * Fills forecast rows for a list, showing either hourly or daily data depending on the forecast
 * type given at construction, and opens a detail dialog for a row when its detail button is
 * tapped. getCount and getItem read the daily list when the type equals AppState.DAILY and the
 * hourly list otherwise. getView inflates or reuses a row, caches its views in a DetailViewHolder,
 * and writes formatted values into them. Temperatures and precipitation follow the Fahrenheit flag
 * and a stored unit preference. Each bind ends with applyRowVisibility, which hides the detail
 * block and then posts a check that shows it again once any detail field holds text. The moon
 * phase used by hourly rows is shared adapter state, set through setMoonPhase.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;

import app.hourly.WeatherDetailDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import ads.config.AppConfig;

import app.core.DateTimeUtils;
import app.core.LanguageUtils;
import app.core.WeatherUtils;

import app.state.AppState;

public class WeatherDetailAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds DataHour entries as plain Objects; getView and openDetail cast them by position, so
     * every element must be a DataHour when the type is hourly.
     */
    private ArrayList<Object> hourList;
    /**
     * Holds DataDay entries as plain Objects; they are read only when forecastType equals
     * AppState.DAILY, and every element must then be a DataDay.
     */
    private ArrayList<Object> dayList;
    private int timeZoneOffset;
    /**
     * Created lazily on the first detail tap and then reused for every later tap on this adapter.
     */
    private WeatherDetailDialog detailHelper;
    /**
     * Compared with AppState.HOURLY and AppState.DAILY; any other value makes getCount and getItem
     * fall back to the hourly list.
     */
    private String forecastType;
    private boolean useFahrenheit;
    private boolean use12HourClock;
    /**
     * Parsed with Double.parseDouble for every hourly row, so it must always hold a numeric
     * string; the default "0" parses to 0.0.
     */
    private String currentMoonPhase = "0";

    public WeatherDetailAdapter(Context context,
                                ArrayList<Object> hourList,
                                ArrayList<Object> dayList,
                                int timeZone,
                                String forecastType,
                                boolean useFahrenheit,
                                boolean use12HourClock) {
        this.context = context;
        this.hourList = hourList;
        this.dayList = dayList;
        this.timeZoneOffset = timeZone;
        this.forecastType = forecastType;
        this.useFahrenheit = useFahrenheit;
        this.use12HourClock = use12HourClock;
    }

    /**
     * Makes the detail block visible only when at least one of the listed views has text. Time,
     * date and temperature views are not checked.
     */
    private static void showDetailsIfNotEmpty(DetailViewHolder holder) {
        if (WeatherUtils.hasText(holder.tvHumidity)
                || WeatherUtils.hasText(holder.tvChanceOfRain)
                || WeatherUtils.hasText(holder.tvPrecipitation)
                || WeatherUtils.hasText(holder.tvWindSpeed)
                || WeatherUtils.hasText(holder.tvWindChill)
                || WeatherUtils.hasText(holder.tvDewPoint)
                || WeatherUtils.hasText(holder.tvCloudCover)
                || WeatherUtils.hasText(holder.tvPressure)
                || WeatherUtils.hasText(holder.tvOzone)
                || WeatherUtils.hasText(holder.tvSummary)
                || WeatherUtils.hasText(holder.tvUvIndex)
                || WeatherUtils.hasText(holder.tvMoonPhases)
                || WeatherUtils.hasText(holder.tvWindDirection)) {
            holder.llDetailWeatherItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The position comes from the click listener set in getView, so it is the row's position at
     * the time it was last bound. Only the entry matching the forecast type is passed to the
     * dialog, and the other argument stays null; for a type that is neither hourly nor daily, both
     * are null. The adapter-wide moon phase is passed even for daily rows.
     */
    private void openDetail(int position, View v) {
        if (detailHelper == null) {
            detailHelper = new WeatherDetailDialog();
        }
        DataHour currentHour = null;
        DataDay currentDay = null;
        if (forecastType.equals(AppState.HOURLY)) {
            currentHour = (DataHour) hourList.get(position);
        } else if (forecastType.equals(AppState.DAILY)) {
            currentDay = (DataDay) dayList.get(position);
        }
        detailHelper.showHourlyDialog(context, currentDay, currentHour,
                timeZoneOffset, currentMoonPhase);
    }

    /**
     * Hides the detail block first, then posts the text check to the Handler of the calling
     * thread. During getView that is the UI thread, so the check runs after the current bind has
     * finished writing text. showDetailsIfNotEmpty can only turn the block on, which is why it is
     * switched off here beforehand. A row whose detail fields are all empty stays hidden.
     */
    public void applyRowVisibility(DetailViewHolder holder) {
        if (holder == null) return;
        holder.llDetailWeatherItem.setVisibility(View.GONE);
        new Handler().post(() -> showDetailsIfNotEmpty(holder));
    }

    /**
     * The phase is stored as given and parsed only when hourly rows are bound, so a non-numeric
     * value will fail in getView rather than here.
     */
    public void setMoonPhase(String phase) {
        this.currentMoonPhase = phase;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        if (forecastType.equals(AppState.DAILY)) {
            return dayList.size();
        }
        return hourList.size();
    }

    @Override
    public Object getItem(int position) {
        if (forecastType.equals(AppState.DAILY)) {
            return dayList.get(position);
        }
        return hourList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        DetailViewHolder holder;

        if (viewType == 1) {
            if (convertView == null) {
                holder = new DetailViewHolder();
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            holder.rootView.setBackground(null);
            applyRowVisibility(holder);
            return convertView;
        }

        // Inflates a new row only when there is no recycled view, and stores the holder as the
        // view's tag so that later reuse skips every findViewById lookup.
        if (convertView == null) {
            holder = new DetailViewHolder();
            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    com.weather.forecast.weatherchannel.R.layout.item_list_details_wethear, parent,
                    false);

            holder.tvTimeHour = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvTimeHour);
            holder.tvDateHourly = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvDateHourly);
            holder.tvHumidity = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvHumidity);
            holder.tvChanceOfRain = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tv_chance_of_rain);
            holder.tvPrecipitation = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvPrecipitation);
            holder.tvWindSpeed = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvWidSpeed);
            holder.tvWindChill = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvWillChill);
            holder.tvDewPoint = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvDewPoint);
            holder.tvCloudCover = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvCloudCover);
            holder.tvOzone = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tv_ozone);
            holder.tvPressure = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvPressure);
            holder.ivWeather = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.ivWeather);
            holder.tvTemperature = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvTemperature);
            holder.tvMinTemperature = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvMinTemperature);
            holder.tvMaxTemperature = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvMaxTemperature);
            holder.tvWindDirection = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvWindDrect);
            holder.tvDay = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvDay);
            holder.tvSummary = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tv_summary_item);
            holder.tvTemperatureUnit = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tvTypeTemperature);
            holder.llTemperature = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.llTemperature);
            holder.llMinMaxTemperature = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.llMinMaxTemperature);
            holder.tvUvIndex = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tv_uv_index);
            holder.tvMoonPhases = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tv_moon_phases);
            holder.imgBackground = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.img_background);

            holder.imgBlur = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.img_blur);
            holder.llDetailWeatherItem = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.ll_detail_weather_item);
            holder.detailButton = convertView.findViewById(com.weather.forecast.weatherchannel.R.id.tv_detail_weather_item);
            convertView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
        }

        // A recycled row keeps the visibility left from its last bind, so these are reset before
        // new data is written.
        holder.imgBlur.setVisibility(View.GONE);
        holder.llDetailWeatherItem.setVisibility(View.GONE);
        holder.tvDateHourly.setVisibility(View.VISIBLE);

        int resIcon;

        // Prints at most three decimals and at least one integer digit, for example 2.54 as
        // "2.54", 0.1234 as "0.123" and 3.0 as "3".
        DecimalFormat df = new DecimalFormat("#0.###");
        // The listener is replaced on every bind, so a recycled row always opens the entry it
        // currently shows.
        holder.detailButton.setOnClickListener(v -> openDetail(position, v));
        // These three builders start with a localized label and a space; each branch appends the
        // value, and the result is trimmed before display.
        StringBuilder sbWindDrect = new StringBuilder(
                this.context.getString(com.weather.forecast.weatherchannel.R.string.details_weather_wind_direct) + " ");
        StringBuilder sbChance = new StringBuilder(
                this.context.getString(com.weather.forecast.weatherchannel.R.string.lbl_rain_probability) + " ");
        StringBuilder sbMoonPhases = new StringBuilder(
                this.context.getString(com.weather.forecast.weatherchannel.R.string.lbl_moon_phases) + " ");

        // Summary visibility changes only for non-premium users, where it depends on the language
        // prefix. For premium users it is not touched here and keeps whatever state the view
        // already has.
        if (!AppConfig.getInstance().isPremium()) {
            if (LanguageUtils.getCurrentLanguage(this.context).startsWith("en")
                    || LanguageUtils.getCurrentLanguage(this.context).startsWith("vi")) {
                holder.tvSummary.setVisibility(View.VISIBLE);
            } else {
                holder.tvSummary.setVisibility(View.GONE);
            }
        }

        if (forecastType.equals(AppState.HOURLY)) {
            DataHour dataHour = (DataHour) hourList.get(position);
            holder.tvDay.setVisibility(View.GONE);
            holder.llTemperature.setVisibility(View.VISIBLE);
            holder.llMinMaxTemperature.setVisibility(View.GONE);
            // Builds "<label> (<type>) <percent>%". A probability of "0.5" gives (int)(0.5 * 100)
            // = 50, and the cast truncates instead of rounding.
            sbChance.append("(")
                    .append(WeatherUtils.getPrecipTypeText(this.context, dataHour.getPrecipType()))
                    .append(")");

            try {
                sbChance.append(" ");
                // A null probability is treated as "0", and a string that does not parse falls
                // into the catch block, which appends 0 in place of the number.
                String probStr = dataHour.getPrecipProbability() != null
                        ? dataHour.getPrecipProbability() : "0";
                float prob = Float.parseFloat(probStr);
                sbChance.append((int) (prob * 100));
            } catch (NumberFormatException e) {
                sbChance.append(" 0");
            }
            sbChance.append("%");
            holder.tvSummary.setText(WeatherUtils.getSummaryText(dataHour.getSummary(),
                    this.context));

            // Source temperatures are treated as Fahrenheit; they are shown rounded as-is when the
            // flag is set and converted to Celsius otherwise. The unit letter is written only for
            // hourly rows. tvWindChill shows the apparent temperature.
            if (useFahrenheit) {
                holder.tvDewPoint.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                holder.tvTemperature.setText(String.valueOf((Math.round(dataHour.getTemperature()))));
                holder.tvTemperatureUnit.setText("F");
                holder.tvWindChill.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
            } else {
                holder.tvDewPoint.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                holder.tvTemperature.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius((dataHour.getTemperature())))));
                holder.tvTemperatureUnit.setText("C");
                holder.tvWindChill.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
            }

            // The stored preference defaults to the mm value, so a missing setting counts as mm.
            // In mm mode the intensity is converted and formatted; in any other mode the raw
            // intensity is shown with the inch unit.
            if (SharedPreference.getString(this.context,
                    "PRECIPITATION_UNIT",
                    Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                holder.tvPrecipitation.setText(String.valueOf(df.format(
                        WeatherUtils.convertPrecipitationToMm(dataHour.getPrecipIntensity())
                ) + " " + this.context.getString(com.weather.forecast.weatherchannel.R.string.unit_mm)));
            } else {
                holder.tvPrecipitation.setText(df.format(dataHour.getPrecipIntensity()) + " "
                        + this.context.getString(com.weather.forecast.weatherchannel.R.string.unit_in));
            }

            String msgWindSpeed = this.context.getString(
                    com.weather.forecast.weatherchannel.R.string.details_weather_wind_speed);
            String strSpeed = WeatherUtils.formatWindSpeed(this.context,
                    dataHour.getWindSpeed());
            holder.tvWindSpeed.setText(msgWindSpeed + " " + strSpeed);
            holder.tvPressure.setText(WeatherUtils.formatPressure(this.context, dataHour.getPressure()));
            // The UV value is cut to an integer for the number, while the level label is chosen
            // from the unconverted value; 5.7 shows as "5 (<level>)".
            int index = (int) dataHour.getUvIndex();
            String label = WeatherUtils.getUvIndexLevel(this.context, dataHour.getUvIndex());
            holder.tvUvIndex.setText(index + " (" + label + ")");

            // getTime is taken in seconds and multiplied by 1000L to get milliseconds in long
            // arithmetic. The pattern depends on the clock setting: "HH:mm" for 24-hour time,
            // "hh:mm a" for 12-hour time with a marker.
            if (!this.use12HourClock) {
                holder.tvTimeHour.setText((DateTimeUtils.formatDateWithPattern(
                        dataHour.getTime() * 1000L, this.timeZoneOffset, "HH:mm")));
            } else {
                holder.tvTimeHour.setText((DateTimeUtils.formatDateWithPattern(
                        dataHour.getTime() * 1000L, this.timeZoneOffset, "hh:mm a")));
            }
            holder.tvDateHourly.setText(DateTimeUtils.formatDateTime(this.context,
                    dataHour.getTime() * 1000L, this.timeZoneOffset));
            // Cloud cover and humidity are fractions; 0.456 is shown as Math.round(45.6) = 46
            // followed by " %".
            holder.tvCloudCover.setText(Math.round(dataHour.getCloudCover() * 100.0) + " %");
            holder.tvHumidity.setText(Math.round(dataHour.getHumidity() * 100.0) + " %");
            holder.tvOzone.setText(dataHour.getOzone()
                    + " " + this.context.getString(com.weather.forecast.weatherchannel.R.string.unit_dobson));
            resIcon = WeatherUtils.getWeatherIcon(
                    dataHour.getSummary(), dataHour.getIcon(), true);
            sbWindDrect.append(WeatherUtils.getWindDirection(
                    dataHour.getWindBearing(), this.context));
            // Hourly rows take their moon phase from the adapter-wide value, not from the hour
            // entry.
            sbMoonPhases.append(WeatherUtils.getMoonPhaseName(
                    Double.parseDouble(currentMoonPhase), this.context));
        } else {
            // Only a default for types other than hourly. A daily row replaces it below, so only a
            // type that is neither hourly nor daily keeps this icon.
            resIcon = com.weather.forecast.weatherchannel.R.drawable.ic_cloudy_max;
        }

        // A separate if is used because the block above has already run its else for daily rows.
        // This block binds the daily-only views and shows the min/max layout in place of the
        // single temperature.
        if (forecastType.equals(AppState.DAILY)) {
            DataDay dataDay = (DataDay) dayList.get(position);
            holder.tvDay.setVisibility(View.VISIBLE);
            holder.llTemperature.setVisibility(View.GONE);
            holder.llMinMaxTemperature.setVisibility(View.VISIBLE);
            sbChance.append("(")
                    .append(WeatherUtils.getPrecipTypeText(this.context, dataDay.getPrecipType()))
                    .append(")");

            // Same fallback as for hourly rows: null becomes "0", and unparseable text appends 0.
            try {
                sbChance.append(" ");
                String probStr = dataDay.getPrecipProbability() != null
                        ? dataDay.getPrecipProbability() : "0";
                float prob = Float.parseFloat(probStr);
                sbChance.append((int) (prob * 100));
            } catch (NumberFormatException e) {
                sbChance.append(" 0");
            }
            sbChance.append("%");
            holder.tvSummary.setText(WeatherUtils.getSummaryText(dataDay.getSummary(),
                    this.context));
            // tvWindChill shows the day's maximum apparent temperature. Max and min are converted
            // separately when Celsius is selected, and no unit letter is set in this branch.
            if (useFahrenheit) {
                holder.tvWindChill.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                holder.tvDewPoint.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                holder.tvMaxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                holder.tvMinTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                holder.tvWindChill.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                holder.tvDewPoint.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                holder.tvMaxTemperature.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                holder.tvMinTemperature.setText(String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }
            if (SharedPreference.getString(this.context,
                    "PRECIPITATION_UNIT",
                    Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                holder.tvPrecipitation.setText(String.valueOf(df.format(
                        WeatherUtils.convertPrecipitationToMm(dataDay.getPrecipIntensity())
                ) + " " + this.context.getString(com.weather.forecast.weatherchannel.R.string.unit_mm)));
            } else {
                holder.tvPrecipitation.setText(df.format(dataDay.getPrecipIntensity()) + " "
                        + this.context.getString(com.weather.forecast.weatherchannel.R.string.unit_in));
            }
            String msgWindSpeed = this.context.getString(
                    com.weather.forecast.weatherchannel.R.string.details_weather_wind_speed);
            String strSpeed = WeatherUtils.formatWindSpeed(this.context,
                    dataDay.getWindSpeed());
            holder.tvWindSpeed.setText(msgWindSpeed + " " + strSpeed);
            holder.tvPressure.setText(WeatherUtils.formatPressure(this.context, dataDay.getPressure()));
            int index = (int) dataDay.getUvIndex();
            String label = WeatherUtils.getUvIndexLevel(this.context, dataDay.getUvIndex());
            holder.tvUvIndex.setText(index + " (" + label + ")");
            holder.tvCloudCover.setText(Math.round(dataDay.getCloudCover() * 100.0) + " %");
            // For daily rows tvDay is left empty. The day label goes into the date view, and the
            // full formatted date goes into the time view.
            String dateStr = WeatherUtils.getDayLabel(dataDay.getTime(),
                    this.timeZoneOffset, this.context);
            holder.tvDay.setText("");
            holder.tvDateHourly.setText(dateStr);
            holder.tvTimeHour.setText(DateTimeUtils.formatDateTime(this.context,
                    dataDay.getTime() * 1000L, this.timeZoneOffset));
            holder.tvHumidity.setText(Math.round(dataDay.getHumidity() * 100.0) + " %");
            holder.tvTemperature.setVisibility(View.GONE);
            holder.tvOzone.setText(dataDay.getOzone()
                    + " " + this.context.getString(com.weather.forecast.weatherchannel.R.string.unit_dobson));
            resIcon = WeatherUtils.getWeatherIcon(
                    dataDay.getSummary(), dataDay.getIcon(), true);
            sbWindDrect.append(WeatherUtils.getWindDirection(
                    dataDay.getWindBearing(), this.context));
            // Unlike hourly rows, each day parses its own moon phase string, so that value must be
            // numeric.
            sbMoonPhases.append(WeatherUtils.getMoonPhaseName(
                    Double.parseDouble(dataDay.getMoonPhase()), this.context));
        }

        // Written after both branches so that whichever icon was chosen last, hourly, daily or the
        // default, is the one shown.
        holder.ivWeather.setImageResource(resIcon);
        holder.tvWindDirection.setText(sbWindDrect.toString().trim());
        holder.tvChanceOfRain.setText(sbChance.toString().trim());
        holder.tvMoonPhases.setText(sbMoonPhases.toString().trim());

        // Called last, once every text view has been filled, so the posted check sees this row's
        // final text.
        applyRowVisibility(holder);
        return convertView;
    }

    /**
     * One holder per inflated row, kept in the row's tag. Fields are package-visible so getView
     * and the static visibility check can read them directly.
     */
    public class DetailViewHolder {
        LinearLayout llTemperature;
        LinearLayout llMinMaxTemperature;
        TextView tvTemperatureUnit, tvTimeHour, tvDateHourly, tvHumidity, tvChanceOfRain, tvPrecipitation,
                tvWindSpeed, tvWindChill, tvDewPoint, tvCloudCover, tvOzone, tvPressure, tvTemperature,
                tvMinTemperature, tvMaxTemperature, tvWindDirection, tvDay, tvSummary, tvMoonPhases, tvUvIndex;
        ImageView ivWeather, imgBackground;
        View imgBlur;
        /**
         * Container for the detail fields; its visibility is managed only by getView and
         * applyRowVisibility.
         */
        View llDetailWeatherItem;
        /**
         * The view whose click listener opens the detail dialog for the row's current position.
         */
        View detailButton;
        ViewGroup rootView;
    }


}
