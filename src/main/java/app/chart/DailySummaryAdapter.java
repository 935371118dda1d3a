/*
 * Shows a compact row for each DataDay: the short weekday name, a weather icon, a
 * precipitation-type icon and the chance of precipitation as a percentage. Taps on the weekday
 * label are passed to the listener with the row position.
 */
package app.chart;

import app.listener.ItemClickListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.weather.DataDay;

import java.util.ArrayList;

import app.core.DateTimeUtils;
import app.core.WeatherUtils;

public class DailySummaryAdapter extends RecyclerView.Adapter<DailySummaryAdapter.DailySummaryViewHolder > {
	private Context context;
   	private ArrayList<DataDay> days;
	private int timeZoneOffset;
	private ItemClickListener listener;

	public DailySummaryAdapter(Context context, ArrayList<DataDay> mData, int timeZoneOffset,
							   ItemClickListener listener) {
		this.context = context;
		this.days = mData;
		this.timeZoneOffset = timeZoneOffset;
		this.listener = listener;
	}

	private void notifyItemClick(int position, View view){
		if(listener !=null){
			listener.onItemClick(view,position,false);
		}
	}

	@Override
	public DailySummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates from the stored context instead of the parent's, unattached, and RecyclerView
		// attaches the row later.
		View view = LayoutInflater.from(context)
				.inflate(R.layout.item_daily, parent, false);
		return new DailySummaryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DailySummaryViewHolder holder, final int position) {
		DataDay day = days.get(position);
		int icon = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon(), true);

		// DataDay time is in seconds, so it is scaled to milliseconds before formatting. The "EEE"
		// pattern gives the short weekday name, such as Mon.
		long date = day.getTime()* 1000L;
		String dayOfWeek = DateTimeUtils.formatTimeInZone(date, timeZoneOffset, "EEE");
		holder.dayText.setText(dayOfWeek);
		holder.iconView.setImageResource(icon);

		StringBuilder rain= new StringBuilder();
		// The chance arrives as a fraction string. "0.37" becomes 37.0 and then "37%", while
		// "0.575" is truncated by the int cast to "57%". Null is read as "0", and text that does
		// not parse falls back to "0", so the label always ends in a number and %.
		try {
			float scaledValue = Float
					.parseFloat(day.getPrecipProbability() == null ? "0"
							: day.getPrecipProbability()) * 100f;
			rain.append((int) scaledValue);
		} catch (NumberFormatException nfe) {
			rain.append("0");
		}
		rain.append("%");
		holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(day.getPrecipType()));
		holder.rainPercentText.setText(rain.toString());

		// Set on every bind so that the click reports this bind's position. notifyItemClick skips
		// the call when the listener is null.
		holder.dayText.setOnClickListener(view->{
			notifyItemClick(position,view);
		});
	}

	@Override
	public int getItemCount() {
		return  days.size();
	}

	public class DailySummaryViewHolder extends RecyclerView.ViewHolder {
		public TextView dayText;
		public ImageView iconView;
		public TextView rainPercentText;
		public ImageView rainIcon;

		public DailySummaryViewHolder(View view) {
			super(view);

			dayText = (TextView) view.findViewById(R.id.tv_day_of_week);
			iconView = (ImageView) view.findViewById(R.id.iv_summary);
			rainPercentText = (TextView) view.findViewById(R.id.tv_hourly_rain_probability);
			rainIcon = (ImageView) view.findViewById(R.id.iv_hourly_rain_probability);
		}
	}

}
