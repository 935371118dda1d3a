/*
 * Binds one RecyclerView row per forecast day, showing a day label, a weather icon and the low and
 * high temperatures. Each bind reads the DataDay at that position, formats its time through
 * WeatherUtils with the stored offset, and shows the temperatures either as stored or converted to
 * Celsius, depending on the fahrenheit flag. The stored values are treated as Fahrenheit, since
 * only the Celsius path converts them. When a click listener is supplied, the day label is drawn
 * underlined and tapping it reports the row's position.
 */
package app.chart;

import app.listener.ForecastSettings;
import app.listener.ItemClickListener;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.weather.DataDay;

import java.util.ArrayList;

import app.core.WeatherUtils;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> {

    private ArrayList<DataDay> days;
    /**
     * Passed unchanged to WeatherUtils.getDayLabel for every row.
     */
    private int timeZoneOffset;
    private boolean fahrenheit;
    protected Context context;
    private ForecastSettings settings;
    private ItemClickListener listener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> mData, int timeZoneOffset, boolean fahrenheit,
                                ForecastSettings settings, ItemClickListener listener) {
        this.context = context;
        this.days = mData;
        this.timeZoneOffset = timeZoneOffset;
        this.fahrenheit = fahrenheit;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Forwards a tap with the row position and false as the third argument, and does nothing when
     * no listener was supplied.
     */
    private void notifyItemClick(int position, View view){
        if(listener !=null){
            listener.onItemClick(view,position,false);
        }
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached (false), because RecyclerView adds the row
        // to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DailyForecastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DailyForecastViewHolder holder, final int position) {

        DataDay day = days.get(position);
        String date = WeatherUtils.getDayLabel(day.getTime(), timeZoneOffset, context);
        // A listener makes the label clickable, so the label is wrapped in <u> and parsed as HTML
        // to draw it underlined. Without a listener it is set as plain text.
        if(listener !=null) {
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N), so
            // older devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + date + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>"+ date +"</u>"));
            }
        }else{
            holder.dayText.setText(date);
        }

        int icon = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon(), true);
        holder.iconView.setImageResource(icon);

        // The rounded values decide the zero padding. A low of 4.6 rounds to 5 and shows as "05",
        // while -3 and 12 show unchanged, because only values 0 to 9 are padded.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());
        // These Celsius values are used only when fahrenheit is false. Padding is checked on the
        // rounded converted value, not on the raw one.
        long maxTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
        // Each text is built from a fresh Math.round of the same input, so it matches the value
        // tested for padding.
        if (fahrenheit) {
            if (minTemp < 10 && minTemp >= 0){
                holder.minTempText.setText("0" +  Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" +  Math.round(day.getTemperatureMin()));
            }
            if (maxTemp < 10 && maxTemp >= 0){
                holder.maxTempText.setText("0" +  Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            if (maxTempC < 10 && maxTempC >= 0){
                holder.maxTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (minTempC < 10 && minTempC >= 0){
                holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // The lambda keeps the position passed to this bind, and it is attached only when a
        // listener exists, matching the underline above.
        if(listener !=null) {
            holder.dayText.setOnClickListener(view -> {
                notifyItemClick(position, view);
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so each bind only sets values.
     */
    public class DailyForecastViewHolder extends RecyclerView.ViewHolder {

        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView iconView;
        public RelativeLayout rowLayout;

        public DailyForecastViewHolder(View view) {
            super(view);

            dayText = (TextView) view.findViewById(R.id.tvDayItem);
            minTempText = (TextView) view.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) view.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconDay);
            rowLayout = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }

}
