/*
 * Shows a ready-made hourly forecast list handed in through the fragment arguments; it never loads
 * anything itself. onCreateView calls initViews, which reads the hourly rows, day rows, offset and
 * address name from the Bundle. It copies the hourly rows into displayItems and binds a
 * WeatherDetailAdapter to the ListView in hourly mode. The unit and time-format callbacks rebuild
 * that adapter from the same stored lists, because the unit flags are passed only when the adapter
 * is constructed.
 */
package app.hourly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;

import app.chart.WeatherDetailAdapter;
import app.state.AppState;

import java.util.ArrayList;
import java.util.TimeZone;

public class HourlyDetailFragment extends BaseFragment {

    private View rootView;
    private WeatherDetailAdapter adapter;
    private ListView listView;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The list the adapter holds; refreshItems clears and refills this same instance rather than
     * replacing it.
     */
    private ArrayList<Object> displayItems = new ArrayList<>();
    private ArrayList<Object> dayData = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private int offset = TimeZone.getDefault().getRawOffset();
    private TextView addressText;
    private TextView timeText;
    private String addressName;
    private LinearLayout bannerLayout;
    private ImageView darkBackground;

    /**
     * If the argument held no hourly list, displayItems is left as it was (empty on first use),
     * and initViews then takes its empty-list branch.
     */
    private void refreshItems() {
        if (hourlyData == null) return;
        displayItems.clear();
        displayItems.addAll(hourlyData);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);

        listView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = rootView.findViewById(R.id.iv_dark_background);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pull-to-refresh is turned off because the rows come only from the arguments and there is
        // nothing to reload.
        swipeRefresh.setEnabled(false);

        // Requires non-null arguments; the two unchecked casts assume KEY_HOURLY and KEY_DAY hold
        // ArrayLists of the right element types.
        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        dayData = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        // Runs before the adapter is built so the adapter receives an already-filled displayItems.
        refreshItems();
        // Replaces the device raw-offset default; Bundle.getInt yields 0 when KEY_OFFSET is
        // absent.
        offset = bundle.getInt("KEY_OFFSET");

        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));

        // AppState.displayMode is shared global state, so it is set before it is read into the
        // adapter.
        AppState.displayMode = AppState.HOURLY;
        adapter = new WeatherDetailAdapter(getActivity(), displayItems, dayData, offset, AppState.displayMode, isFahrenheit(),is12HourFormat());
        // Requires dayData to be non-empty with a DataDay at index 0, otherwise this throws while
        // the view is being built.
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // With no rows the list is hidden and the activity background is switched instead.
        if (displayItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.applyBackground(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        updateDarkBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Counts one more opened screen each time the view is inflated, including re-creation
        // after a back-stack return.
        AppState.openedScreenCount++;
        initViews();
        return rootView;
    }


    /**
     * Builds a new adapter so isFahrenheit() is re-read; the moon phase is set again on the new
     * instance.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherDetailAdapter(getActivity(), displayItems, dayData, offset, AppState.displayMode, isFahrenheit(),is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Shows the dark overlay only when the KEY_DARK_BACKGROUND_ENABLE preference is true; a
     * missing preference counts as false.
     */
    public void updateDarkBackground(){
        if(!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", Boolean.FALSE))
        {
            darkBackground.setVisibility(View.GONE);
        }else{
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new WeatherDetailAdapter(getActivity(), displayItems, dayData, offset, AppState.displayMode, isFahrenheit(),is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherDetailAdapter(getActivity(), displayItems, dayData, offset, AppState.displayMode, isFahrenheit(),is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
