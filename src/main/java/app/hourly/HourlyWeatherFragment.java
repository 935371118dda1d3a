/*
 * Shows one day's hourly forecast for a location, first from a local cache and otherwise from the
 * network. newInstance packs the location, time and offset into arguments; onCreate reads them and
 * creates a WeatherDataLoader only when "address_name" is present. In that case onCreateView
 * builds the list and calls loadWeather, and otherwise it falls back to the base view. loadWeather
 * reads the cached entity through a Single. A cached entity under 30 minutes old goes to
 * showWeather, and any other outcome calls requestWeather, whose reply returns through onResult
 * (parse, show, save) or onError. The swipe spinner and the empty view are shared state that every
 * one of these paths sets or resets.
 */
package app.hourly;

import android.annotation.SuppressLint;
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

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import app.chart.WeatherDetailAdapter;
import app.state.AppState;
import app.core.DateTimeUtils;
import app.core.WeatherUtils;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import app.presenter.RequestType;
import app.presenter.WeatherDataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HourlyWeatherFragment extends BaseFragment {

    /**
     * Final list reused for every adapter; setHourlyItems clears and refills it in place.
     */
    private final ArrayList<Object> hourlyItems = new ArrayList<>();
    private View rootView;
    private ListView listView;
    private Toolbar toolbar;
    private String addressName;
    private double latitude;
    private double longitude;
    /**
     * Day timestamp in seconds: it is multiplied by 1000 before formatting and is also the cache
     * lookup key.
     */
    private long time;
    private WeatherDataLoader weatherLoader;
    private Disposable disposable;
    private TextView addressText;
    private TextView timeText;

    private DataDay dayData;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyView;
    private LinearLayout bannerEmpty;
    /**
     * Starts as the device raw offset, is replaced by the "offset" argument, and is replaced again
     * by the entity's own offset in showWeather.
     */
    private int offset = TimeZone.getDefault().getRawOffset();
    private ImageView darkBackground;
    /**
     * Switches the cache key for both reading in loadWeather and saving in onResult to
     * "CURRENT_ADDRESS" instead of the address name; set it before the view is created to affect
     * the first load.
     */
    private boolean useCurrentAddress = false;

    /**
     * A null list leaves the previous rows in place instead of clearing them.
     */
    private void setHourlyItems(List<DataHour> data) {
        if (data != null) {
            hourlyItems.clear();
            hourlyItems.addAll(data);
        }
    }

    /**
     * Offline, the spinner stops and the empty view appears at once. Otherwise the answer arrives
     * later through onResult or onError.
     */
    private void requestWeather() {
        // Offline, a toast is shown and the loader is not called; the empty view is only revealed
        // when swipeRefresh exists.
        if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
                emptyView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // weatherLoader exists only when the arguments carried "address_name".
        if (weatherLoader != null) {
            weatherLoader.requestHourlyWeather(getContext(), latitude, longitude, time);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A present "address_name" key turns on the whole load path. A key stored with a null
        // value still passes this check, but then onCreateView finds addressName null and returns
        // the base view.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            offset = args.getInt("offset");
            weatherLoader = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + this.addressName);
        }
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);

        listView = rootView.findViewById(R.id.lvHour);
        emptyView = rootView.findViewById(R.id.ll_empty_view);
        bannerEmpty = rootView.findViewById(R.id.ll_banner_empty);
        darkBackground = rootView.findViewById(R.id.iv_dark_background);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);


        String address = addressName;

        addressText.setText(address);

        // Initial title uses the argument offset; showWeather rewrites it once an entity supplies
        // its own offset.
        String desc = DateTimeUtils.formatDateWithPattern(time * 1000, offset, PreferenceHelper.getDefaultDateFormat(getContext()));
        timeText.setText(String.format("%s %s", getContext().getString(R.string.title_hourly_weather), desc));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateDarkBackground();

        // Pull-to-refresh re-enters loadWeather, so within 30 minutes of the last save it shows
        // the cache again instead of hitting the network.
        swipeRefresh.setOnRefreshListener(this::onRefresh);
    }

    /**
     * A missing cache entry becomes a new empty WeatherEntity, so the age check in loadWeather
     * decides what happens rather than the error path. An exception from the cache read reaches
     * onError instead.
     */
    private void fetchFromCache(String address, SingleEmitter<WeatherEntity> emitter) throws Exception {
        WeatherEntity entity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time, address);
        if (entity == null) {
            entity = new WeatherEntity();
        }
        emitter.onSuccess(entity);
    }

    private void onRefresh() {
        loadWeather();
    }

    /**
     * Stores the five values under exactly the keys onCreate reads back.
     */
    public static HourlyWeatherFragment newInstance(String addressName, double lat, double lon, long time, int offset) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putDouble("latitude", lat);
        args.putDouble("longitude", lon);
        args.putLong("time", time);
        args.putInt("offset", offset);

        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", Boolean.FALSE)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without an address there is no loader and no layout to fill, so the base class view is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);

            initViews();
            loadWeather();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending cache read so its callback cannot touch views after they are torn
        // down.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String msg) {
        // Shows the empty view and stops the spinner; the null checks keep this safe when
        // initViews never ran.
        super.onError(requestType, code, msg);

        DebugLog.loge("onError: code = " + code + "\nmsg: " + msg);
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onResult(RequestType requestType, String result, String timeKey) {
        super.onResult(requestType, result, timeKey);

        DebugLog.loge("onSuccess");
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        // Only hourly replies are handled; other request types only stop the spinner.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(result);
            try {
                // A parsed entity without current conditions counts as no data and shows the empty
                // view.
                if (entity != null && entity.getCurrently() != null) {
                    showWeather(entity);
                    String address = (useCurrentAddress ? "CURRENT_ADDRESS" : addressName);
                    // Saved under the loader's timeKey rather than the time field, after it is
                    // displayed; an exception from showing or saving is logged and dropped.
                    ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), timeKey, address, entity);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    public void loadWeather() {
        String requestAddress = addressName;
        if (useCurrentAddress) {
            requestAddress = "CURRENT_ADDRESS";
        }
        // The spinner starts and the empty view hides before the load. showWeather, onResult,
        // onError and the offline branch each stop the spinner again.
        swipeRefresh.setRefreshing(true);
        emptyView.setVisibility(View.GONE);

        // Drops an earlier cache read still in flight so its result cannot overwrite this load.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        final String address = requestAddress;
        // Both subscribeOn and observeOn use the main thread, so the cache read and its callbacks
        // run on the UI thread.
        Single.create((SingleEmitter<WeatherEntity> emitter) -> fetchFromCache(address, emitter))
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<WeatherEntity>() {
                    @Override
                    public void onSuccess(WeatherEntity response) {
                        long updatedTime = response.getUpdatedTime();
                        // Cached data younger than 30 minutes is shown; otherwise it is requested again
                        if (System.currentTimeMillis() - updatedTime < 1800000L) {
                            showWeather(response);
                            return;
                        }
                        requestWeather();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroyView and the next loadWeather can cancel this
                        // subscription.
                        disposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed cache read falls back to the network request instead of
                        // surfacing an error.
                        requestWeather();
                    }
                });
    }

    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    /**
     * Optional; when it is unset, showWeather builds the adapter without a moon phase.
     */
    public void setDayData(DataDay dayData) {
        this.dayData = dayData;
    }

    @SuppressLint("SetTextI18n")
    public void showWeather(WeatherEntity entity) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        // Also requires entity.getHourly() to be non-null; a null listView (view not built) skips
        // all display work.
        if (entity != null && listView != null) {
            offset = entity.getOffsetMillis();
            String desc = DateTimeUtils.formatDateWithPattern(time * 1000, offset, PreferenceHelper.getDefaultDateFormat(getContext()));
            timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + desc);
            setHourlyItems(entity.getHourly().getData());

            AppState.displayMode = AppState.HOURLY;
            // The adapter gets null for its day list; this screen supplies day information only
            // through the moon phase below.
            WeatherDetailAdapter adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, null, offset, AppState.displayMode, isFahrenheit(), is12HourFormat());

            if (dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty hourly list swaps in the empty view, the search background and a banner ad
            // in bannerEmpty.
            if (hourlyItems.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                mainActivity.applyBackground(R.drawable.bg_search_location);
                showBannerAd(bannerEmpty);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
