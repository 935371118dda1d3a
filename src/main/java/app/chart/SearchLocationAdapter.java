/*
 * Supplies rows for a ListView of location search results, each showing a formatted address. Rows
 * are reused through the convertView holder pattern, and tapping a row passes its position to the
 * item listener.
 */
package app.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.Location.Address;

import app.listener.ItemClickListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private ItemClickListener listener;
    private Context context;
    private ArrayList<Address> locations;

    public SearchLocationAdapter(Context context, ArrayList<Address> mData, ItemClickListener listener) {
        this.context = context;
        this.locations = mData;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID stays tied to the same address only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Its views are saved as the
        // tag so that reuse skips findViewById.
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout parameters declared on the root in XML
            // are not applied.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            holder.infoText = convertView.findViewById(R.id.tv_info_location_search);
            holder.container = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Address location = locations.get(position);
        holder.infoText.setText(location.getFormatted_address());
        // The click handler is replaced on every call so that a reused row reports its current
        // position, not the one it first showed.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position, false);
            }
        });

        return convertView;
    }

    public class SearchViewHolder {
        TextView infoText;
        LinearLayout container;
    }

}
