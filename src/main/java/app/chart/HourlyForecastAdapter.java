/*
 * Binds one RecyclerView cell per forecast hour, with its weather icon, temperature, clock time
 * and chance of precipitation. The temperature unit and time format follow the fahrenheit and
 * use12Hour flags fixed at construction, and times go through DateTimeUtils with the given offset.
 * No click handlers are attached to the cells here.
 */
package app.chart;

import app.listener.ForecastSettings;
import app.listener.HourClickListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.weather.DataHour;

import java.util.ArrayList;

import app.core.DateTimeUtils;
import app.core.WeatherUtils;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourlyForecastViewHolder> {

    private int timeZoneOffset;
    private ArrayList<DataHour> hours;
    /**
     * True selects the "hh:mm a" pattern, for example 03:00 PM. False selects the 24-hour "HH:mm"
     * pattern, where the same time shows as 15:00.
     */
    private boolean use12Hour;
    private boolean fahrenheit;
    protected Context context;
    private ForecastSettings settings;
    private HourClickListener listener;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> mData, int timeZoneOffset, boolean fahrenheit,
                                 boolean use12Hour, ForecastSettings settings, HourClickListener listener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = mData;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public HourlyForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated unattached, and RecyclerView adds them to the parent.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourlyForecastViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.hours.size();
    }

    @Override
    public void onBindViewHolder(HourlyForecastViewHolder holder, final int position) {
        // Each bind overwrites every shown view of the holder, so a recycled cell keeps nothing
        // from the hour it showed before.
        DataHour hour = hours.get(position);
        int icon = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon(), true);
        holder.iconView.setImageResource(icon);
        // Fahrenheit shows the stored temperature; otherwise it is converted to Celsius. Both are
        // rounded with no zero padding, unlike the daily rows.
        if (fahrenheit) {
            holder.tempText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.tempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // Hour time is in seconds and is multiplied by 1000L to get milliseconds in long
        // arithmetic before formatting.
        if (!use12Hour) {
            holder.hourText.setText(DateTimeUtils.formatTimeInZone(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        }else {
            holder.hourText.setText(DateTimeUtils.formatTimeInZone(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }
        StringBuilder rain= new StringBuilder();
        // A fraction string such as "0.8" becomes 80.0 and shows "80%". Null or unparseable text
        // shows "0%". The int cast truncates, so "0.999" gives 99.9 and then "99%".
        try {
            float scaledValue = Float
                    .parseFloat(hour.getPrecipProbability() == null ? "0"
                            : hour.getPrecipProbability()) * 100f;
            rain.append((int) scaledValue);
        } catch (NumberFormatException nfe) {
            rain.append("0");
        }
        rain.append("%");
        // The precipitation icon depends only on the precip type and is set whatever the
        // percentage, including 0%.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(hour.getPrecipType()));

        holder.rainText.setText(rain.toString());
    }

    /**
     * Caches the cell's views when the holder is created, so binding avoids repeated lookups.
     */
    public class HourlyForecastViewHolder extends RecyclerView.ViewHolder {

        public TextView hourText;
        public TextView tempText;
        public ImageView iconView;
        public TextView rainText;
        public ImageView rainIcon;
        private LinearLayout rowLayout;

        public HourlyForecastViewHolder(View view) {
            super(view);

            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            tempText = (TextView) view.findViewById(R.id.tvTemperature);
            iconView = (ImageView) view.findViewById(R.id.iv_hourly_summary);
            rainText = (TextView) view.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = (ImageView) view.findViewById(R.id.iv_hourly_rain_probability);
            rowLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
        }
    }

}
