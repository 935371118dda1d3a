/*
 * Binds a list of DayChartItem values to daily chart rows, each showing min and max temperature
 * labels above a bar whose height comes from the item's units. onCreateViewHolder inflates the row
 * and the holder caches its four views. onBindViewHolder writes both labels, then applyBarLayout
 * sizes the bar, pushes the max label down and sets the container height.
 */
package app.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;

import app.model.DayChartItem;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter<DailyChartAdapter.DailyChartViewHolder> {

    private Context context;
    /**
     * Kept by reference, so getItemCount reflects the list's size at each call.
     */
    private List<DayChartItem> items;

    public DailyChartAdapter(Context context, List<DayChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public DailyChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View view = layoutInflater.inflate(R.layout.item_chart_daily, parent, false);
        return new DailyChartViewHolder(view);
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DailyChartViewHolder holder, int position) {
        StringBuilder builderMax = new StringBuilder();
        StringBuilder builderMin = new StringBuilder();
        int min = items.get(position).minTemp;
        // The leading space is trimmed off before display, so a maxTemp of 31 shows as "31ᵒ".
        builderMax.append(" ").append(items.get(position).maxTemp).append("ᵒ");
        builderMin.append(" ").append(min).append("ᵒ");
        holder.minTempView.setText(builderMin.toString().trim());
        holder.maxTempView.setText(builderMax.toString().trim());
        // Runs after the labels are set; because rows are recycled, every bind must reset all
        // three sizes here.
        applyBarLayout(holder.chartImage, holder.maxTempView, holder.chartContainer, items.get(position));
    }

    public class DailyChartViewHolder extends RecyclerView.ViewHolder {

        public TextView maxTempView, minTempView;
        public ImageView chartImage;
        public LinearLayout chartContainer;

        public DailyChartViewHolder(View view) {
            super(view);
            maxTempView = (TextView) view.findViewById(R.id.tv_temp_max);
            minTempView = (TextView) view.findViewById(R.id.tv_temp_min);
            chartContainer = (LinearLayout) view.findViewById(R.id.ll_container_chart_daily);
            chartImage = (ImageView) view.findViewById(R.id.iv_chart_item_daily);
        }
    }

    // Sizes the bar and offsets the max label from the chart's top temperature, on a 120dp scale.
    private void applyBarLayout(View view, View viewMax, LinearLayout container, DayChartItem item) {
        try {
            // Divides before multiplying, so the remainder is lost: with 120dp = 360px and
            // scaleUnits 7, each unit is 51px and barUnits 4 gives 204px. A scaleUnits of 0
            // throws, and the catch leaves the recycled row's earlier sizes in place.
            int heightChart = (UtilsLib.convertDPtoPixel(context, 120) / item.scaleUnits) * item.barUnits;
            // Math.abs keeps the margin non-negative: chartTopTemp 35 and maxTemp 31 give 4 units,
            // so 204px on the scale above.
            int heightMax = UtilsLib.convertDPtoPixel(context, 120) / item.scaleUnits * Math.abs(item.chartTopTemp - item.maxTemp);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = heightChart;
            view.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParamsTxtTempMax = (LinearLayout.LayoutParams) viewMax.getLayoutParams();
            layoutParamsTxtTempMax.topMargin = heightMax;
            viewMax.setLayoutParams(layoutParamsTxtTempMax);

            LinearLayout.LayoutParams layoutParamsContainer = (LinearLayout.LayoutParams) container.getLayoutParams();
            // Assigned without dp conversion, so containerHeight is taken as pixels.
            layoutParamsContainer.height = item.containerHeight;
            container.setLayoutParams(layoutParamsContainer);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
