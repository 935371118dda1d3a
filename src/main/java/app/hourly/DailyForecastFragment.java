/*
 * Shows a list of daily forecast entries that are passed in through the fragment arguments.
 * onCreateView inflates the layout, counts the opening in AppState and runs initViews. initViews
 * reads the day list, the time zone offset and the address name from the arguments, copies the
 * days into items and binds a WeatherDetailAdapter in daily display mode. When the temperature
 * unit or time format changes, the BaseFragment callbacks land here and a new adapter is built
 * with the current preferences.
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

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.weather.DataDay;

import app.chart.WeatherDetailAdapter;
import app.state.AppState;

import java.util.ArrayList;
import java.util.TimeZone;

public class DailyForecastFragment extends BaseFragment {

    private TextView addressText;
    private String addressName;
    private View rootView;
    private Toolbar toolbar;
    private LinearLayout bannerBottom;
    private ListView dayList;
    private WeatherDetailAdapter adapter;
    private ArrayList<DataDay> days = new ArrayList();
    /**
     * The default is the device's raw offset. initViews replaces it with the KEY_OFFSET argument,
     * and Bundle.getInt returns 0 if that key is missing.
     */
    private int timeZoneOffset = TimeZone.getDefault().getRawOffset();
    /**
     * Backing list for the adapter. Each new adapter gets this same list object, and refreshItems
     * refills it from days.
     */
    private ArrayList<Object> items = new ArrayList();
    private ImageView darkBackground;

    /**
     * The list is cleared before adding so that repeated calls do not duplicate entries.
     */
    private void refreshItems() {
        items.clear();
        items.addAll(days);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        dayList = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The arguments are used directly, so the fragment must be created with a bundle that
        // holds KEY_DAY as an ArrayList of DataDay, plus KEY_OFFSET and KEY_ADDRESS_NAME.
        Bundle arguments = getArguments();
        days = (ArrayList<DataDay>) arguments.getSerializable("KEY_DAY");
        timeZoneOffset = arguments.getInt("KEY_OFFSET");
        addressName = arguments.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        refreshItems();
        // The mode is written to shared AppState before the adapter is built, because the adapter
        // is given AppState.displayMode as an argument.
        AppState.displayMode = AppState.DAILY;
        adapter = new WeatherDetailAdapter(getActivity(), null, items, timeZoneOffset, AppState.displayMode, isFahrenheit(), is12HourFormat());
        dayList.setAdapter(adapter);
        // When there are no days, the list is hidden and the activity background switches to the
        // bg_search_location drawable.
        if (items.size() == 0) {
            dayList.setVisibility(View.GONE);
            mainActivity.applyBackground(R.drawable.bg_search_location);
        } else {
            dayList.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        updateDarkBackground();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_list_day, viewGroup, false);
        // The count goes up each time the view is created, so recreating the view after returning
        // from the back stack counts again.
        AppState.openedScreenCount++;
        initViews();
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The flag is read with false as its default, so the overlay stays hidden unless the
     * preference is true.
     */
    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", Boolean.FALSE)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A new adapter is built instead of changing the old one, because the Fahrenheit and
        // 12-hour flags are passed to the adapter only at construction.
        adapter = new WeatherDetailAdapter(getActivity(), null, items, timeZoneOffset, AppState.displayMode, isFahrenheit(), is12HourFormat());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Does the same rebuild as onTemperatureUnitChanged, so the new adapter picks up the
        // current is12HourFormat value.
        adapter = new WeatherDetailAdapter(getActivity(), null, items, timeZoneOffset, AppState.displayMode, isFahrenheit(), is12HourFormat());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
