/*
 * Shows the weather for one saved address as a page of a pager, either as a weather screen or as
 * an ad-only layout. applyAddress stores the address and calls requestWeatherData, which reads the
 * cached WeatherEntity and passes it to handleWeatherEntity; that method binds the cache and calls
 * WeatherDataLoader only when the cache is missing, older than 15 minutes or more than 5 km away.
 * onResult parses and saves the response on an io thread, then binds it on the main thread through
 * onWeatherLoaded and bindWeatherEntity. The settings callbacks redraw from the shared fields
 * currently, today, hourlyData, dailyList and timeZoneOffset. onCreateView must run before
 * applyAddress, since both touch the bound views.
 */
package app.hourly;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;
import app.chart.DailyChartAdapter;
import app.chart.DailySummaryAdapter;
import app.chart.HourlyForecastAdapter;
import app.state.AppState;
import app.core.BackgroundResources;
import app.core.DateTimeUtils;
import app.core.WeatherUtils;
import app.listener.ForecastSettings;
import app.listener.HourClickListener;
import app.listener.ItemClickListener;
import app.model.DayChartItem;
import app.presenter.RequestType;
import app.presenter.WeatherDataLoader;

import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.fragments.NavigationDrawerFragment;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.WindSpeed;
import com.weather.forecast.weatherchannel.models.weather.Currently;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.DataHour;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class HomeFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        ForecastSettings, HourClickListener, ItemClickListener {

    /**
     * Starts as an empty Address and is replaced by the argument in onCreateView and by
     * applyAddress; its geometry gives the coordinates for requests and its id keys the weather
     * cache.
     */
    private Address address = new Address();
    private boolean loadData;
    /**
     * currently, today, hourlyData and dailyList start as empty instances instead of null;
     * bindWeatherEntity replaces all four from the entity, and the unit and click handlers read
     * them.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyList = new ArrayList<>();
    /**
     * Last entity bound; null until the first bind, which buildDailyChartData, refreshHourlyView
     * and onItemClick check before using it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Created in onCreateView with this fragment as its callback, so its results arrive in
     * onResult and onError; isLoading keeps a second fetch from starting while one runs.
     */
    private WeatherDataLoader weatherPresenter;
    /**
     * Milliseconds added to times before formatting; starts as the device zone's raw offset
     * (without daylight saving) and is replaced by the entity's own offset on each bind.
     */
    private int timeZoneOffset = TimeZone.getDefault().getRawOffset();

    // holder
    private View rootView;
    private LinearLayout clickLocationLayout;
    private RelativeLayout adsLayout;
    private ScrollView adsScroll;
    private LinearLayout homeWeatherLayout;
    private ScrollView weatherScroll;
    private LinearLayout detailCurrentlyLayout;
    private LinearLayout detailWeatherLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView dateText, hourText, hourTypeText, temperatureText, temperatureUnitText,
            maxTemperatureText, minTemperatureText, rainProbabilityText,
            windText, summaryText, detailCurrentlyText, detailWeatherText;
    private ImageView precipTypeIcon, shareIcon, rateIcon;
    private TextView humidityText, chanceOfRainText, precipitationText, feelsLikeText,
            sunriseText, dewPointText, cloudCoverText, uvIndexText, pressureText,
            sunsetText, moonPhaseText;
    private ImageView weatherIcon, moonPhaseIcon;
    private RecyclerView dayRecycler, chartRecycler, hourRecycler;
    /**
     * Created on the first detail click and reused for both the currently dialog and the detail
     * dialog.
     */
    private WeatherDetailDialog detailCurrentlyDialog;
    private HourlyForecastAdapter hourlyAdapter;
    private DailySummaryAdapter dailyAdapter;
    /**
     * True means the rate icon is GONE; onCreateView seeds it from MainActivity before bindViews
     * applies it.
     */
    private boolean rateHidden = false;
    public int unusedCounter = 0;
    /** Pager position this page was created for, set by LocationPagerAdapter. */
    public int pagePosition;
    private LinearLayout adViewBottomLayout;
    private LinearLayout nativeAdLayout;
    private LinearLayout advancedAdsLayout;
    private LinearLayout nativeAdBottomLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout nativeHomeLayout;

    /**
     * Stores the address as a Serializable under "Address" together with the "Load" flag;
     * onCreateView reads back only the address.
     */
    public static HomeFragment newInstance(Address address, boolean loadData) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", loadData);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns without doing anything when the address has no location. Otherwise the cache lookup
     * keyed by the address id hands its entity, or null, to handleWeatherEntity, and the
     * Disposable goes into the inherited resources collection.
     */
    private void requestWeatherData() {
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null)
            return;
        DebugLog.logi("requestData: " + address.getFormatted_address());
        Disposable d = ApplicationModules.getInstants().getWeatherData(getContext(),
                ApplicationModules.getAddressId(address), weatherEntity -> {
                    handleWeatherEntity(weatherEntity);
                });
        resources.add(d);
    }

    /**
     * Binds a cached entity at once, then decides whether to fetch. Example: saved 10 minutes ago
     * and 2 km away, the cache is kept and the method returns; saved 20 minutes ago, or no cache
     * at all, a fetch starts. Any exception here is swallowed.
     */
    private void handleWeatherEntity(WeatherEntity weatherEntity) {
        try {
            WeatherEntity savedWeather = weatherEntity;
            double lng = address.getGeometry().getLocation().getLng();
            double lat = address.getGeometry().getLocation().getLat();
            if (savedWeather != null) {
                bindWeatherEntity(savedWeather);
                long diffTimeNow = System.currentTimeMillis() - savedWeather.getUpdatedTime();

                // Cached data is used for 15 minutes unless the location moved
                long MILLIS_TO_UPDATE = 15 * 60 * 1000;
                // The cache is kept only when both conditions hold: it is fresh and it lies within
                // 5 km.
                if (diffTimeNow < MILLIS_TO_UPDATE && !isFarFromLocation(savedWeather, address.getGeometry())) {
                    DebugLog.logd("\nmAddress: " + address.getFormatted_address()
                            + "\nUse data in DB - Data updated: " + UtilsLib.getDateTime(savedWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    swipeRefresh.setRefreshing(false);
                    // This early return also ends the refresh cycle, so it stops the spinner and
                    // re-enables the location button, as onWeatherLoaded does after a fetch.
                    this.mainActivity.setLocationClickable(true);
                    return;
                }
            }
            DebugLog.logd("\ngetWeatherData for latitude, longitude: " + lat + "," + lng);

            if (WeatherUtils.isNetworkConnected(getContext())) {
                // If a load is already in flight, nothing new starts and the spinner stays on
                // until that load reports back through onResult or onError.
                if (!weatherPresenter.isLoading()) {
                    UtilsLib.showToast(getContext(), getContext().getString(R.string.alert_loading_data));
                    weatherPresenter.getWeatherData(getContext(), lat, lng, 0L);
                }
            } else {
                // Offline, the spinner stops and whatever entity was bound stays on screen.
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares the coordinates stored in the entity, which are strings, with the address geometry.
     * Example: 4.9 km apart gives false and 5.1 km gives true. A coordinate that cannot be parsed
     * also gives false, so the cache counts as near.
     */
    private boolean isFarFromLocation(WeatherEntity weatherEntity, Geometry geometry) {
        try {
            Location locationNew = new Location("");//provider name is unecessary
            locationNew.setLatitude(Double.parseDouble(weatherEntity.getLatitude()));
            locationNew.setLongitude(Double.parseDouble(weatherEntity.getLongitude()));

            Location locationOld = new Location("");
            locationOld.setLatitude(geometry.getLocation().getLat());
            locationOld.setLongitude(geometry.getLocation().getLng());

            // Location.distanceTo returns meters.
            float distanceInMeters = locationNew.distanceTo(locationOld);

            boolean isMore5KM;
            if (distanceInMeters > 5 * 1000) {
                isMore5KM = true;
            } else {
                isMore5KM = false;
            }
            return isMore5KM;
        } catch (NumberFormatException ignore) {
            ignore.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the whole weather screen from one entity. It returns early when the views are not
     * bound yet (summaryText null), when the entity is null or when it has no currently block. It
     * expects hourly and daily data to be present, with at least one day, because index 0 is read
     * without a check.
     */
    private void bindWeatherEntity(WeatherEntity entity) {
        if (summaryText == null) {
            DebugLog.loge("RETURN when tvSummary == null");
            return;
        }

        // This runs before the null check, so the temperature toggle is shown even when no entity
        // follows.
        this.mainActivity.setTemperatureToggleVisible(true);

        if (entity == null) {
            DebugLog.loge("RETURN when weatherEntity == null");
            return;
        }

        this.weatherEntity = entity;
        // The offset is stored before any formatting below, so every date and time uses the
        // location's zone and not the device's.
        timeZoneOffset = entity.getOffsetMillis();
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        if (entity.getCurrently() == null) {
            DebugLog.loge("RETURN when mCurrently == null");
            return;
        }

        currently = entity.getCurrently();
        String icon = currently.getIcon();
        // The same resId is used for both weatherIcon and precipTypeIcon further down.
        int resId = WeatherUtils.getWeatherIcon(icon);

        // thoi tiet am
        if (currently.getSummary().contains("Humid")) {
            // Any summary containing "Humid" replaces the icon chosen from the icon code.
            resId = R.drawable.humidity;
        }

        dateText.setText(DateTimeUtils.formatDayAndDate(getContext(), timeZoneOffset));
        // updateTime overwrites this value a few lines later with the format (12 or 24 hour) the
        // user chose.
        hourText.setText(DateTimeUtils.formatDateWithPattern(System.currentTimeMillis(),
                timeZoneOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.getSummaryText(currently.getSummary(), getContext()));

        hourlyData = entity.getHourly().getData();
        dailyList = entity.getDaily().getData();
        // today is the first daily entry; the min, max, sunrise, sunset and moon values come from
        // it.
        today = dailyList.get(0);

        // Sunrise and sunset are seconds, so they are multiplied by 1000 for milliseconds. The
        // 12-hour pattern "hh:mm a" adds the marker, for example "06:15 AM" against "06:15".
        if (!is12HourFormat()) {
            sunriseText.setText(DateTimeUtils.formatDateWithPattern(
                    entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
            sunsetText.setText(DateTimeUtils.formatDateWithPattern(
                    entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            sunriseText.setText(DateTimeUtils.formatDateWithPattern(
                    entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
            sunsetText.setText(DateTimeUtils.formatDateWithPattern(
                    entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }

        // Refresh the date and clock
        updateTime();

        // Entity temperatures are taken as Fahrenheit and converted only for Celsius. In Celsius,
        // values 1 to 9 get a leading zero, for example 5 gives "05", while 0, negatives and
        // values of 10 or more are shown as they are. Both comparisons use & and are both
        // evaluated.
        if (isFahrenheit()) {
            temperatureText.setText(String.valueOf(Math.round(currently.getTemperature())));
            minTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
            maxTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
            temperatureUnitText.setText("F");
        } else {
            if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) &
                    (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
            minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
        }

        // cloud
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");

        // Weather summary
        weatherIcon.setImageResource(resId);

        // Humidity
        humidityText.setText(Math.round((currently.getHumidity() * 100.0)) + "%");

        // Moon
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase()), getContext()));
        // The moon phase is a string parsed to a double; a value that does not parse throws
        // NumberFormatException here.
        moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase())));

        // UV index
        int uvRound = (int) currently.getUvIndex();
        String uvText = WeatherUtils.getUvIndexLevel(getContext(), currently.getUvIndex());
        uvIndexText.setText(uvRound + " (" + uvText + ")");

        // weather-precipType
        StringBuilder temp = new StringBuilder();
        temp.append("(");
        temp.append(WeatherUtils.getPrecipTypeText(getContext(), currently.getPrecipType()));
        temp.append(")");

        try {
            temp.append(" ");
            float percent = Float.parseFloat(
                    currently.getPrecipProbability() != null ?
                            currently.getPrecipProbability() : "0");
            // The int cast truncates, for example 0.257 gives 25, not 26.
            temp.append((int) (percent * 100));
        } catch (NumberFormatException e) {
            temp.append(" ");
            temp.append("0");
        }
        temp.append("%");

        // hour detail layout, today summary
        chanceOfRainText.setText(temp.toString().trim());
        rainProbabilityText.setText(temp.toString().trim());

        // Prints at least one integer digit and up to six decimals with no trailing zeros, for
        // example 0.5 gives "0.5" and 2.0 gives "2".
        final NumberFormat mFormatter = new DecimalFormat("#0.######");
        if (isFahrenheit()) {
            dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            feelsLikeText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
        } else {
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            feelsLikeText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
        }

        // Wind
        updateWindText();

        // Precipitation intensity
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString())
                .equals(Precipitation.mm.toString())) {
            precipitationText.setText(mFormatter.format(
                    WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " +
                    getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(mFormatter.format(
                    currently.getPrecipIntensity()) + " " +
                    getContext().getString(R.string.unit_in));
        }

        // Air pressure
        pressureText.setText(WeatherUtils.formatPressure(getContext(), currently.getPressure()));

        /// tao list view horizontal hourly
        hourlyAdapter = new HourlyForecastAdapter(getContext(),
                hourlyData, timeZoneOffset, isFahrenheit(), is12HourFormat(), this, this);
        LinearLayoutManager layoutManagerHour = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        hourRecycler.setLayoutManager(layoutManagerHour);
        hourRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        hourRecycler.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();

        //Daily weather forecast data
        bindDailyAdapter();

        // Precipitation type icon
        precipTypeIcon.setImageResource(resId);

        // ivBackground
        this.mainActivity.applyBackground(BackgroundResources.getBackgroundDrawable(currently.getIcon()));

        // Swipe enabled when on top, swipe disabled when on bottom
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (weatherScroll.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        });

        // Posted so the check runs on a later main-looper pass, after this bind has finished
        // setting the texts.
        summaryText.post(this::refreshRainDetails);

        //Hide detail layout when no data
        resetDetailVisibility();

        // Scroll hourly recyclerview to first by default
        scheduleScrollToStart();
    }

    public void updateRateVisibility(boolean visibility) {
        if (rateIcon != null) {
            rateHidden = visibility;
            if (visibility) {
                rateIcon.setVisibility(View.GONE);
            } else {
                rateIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up every view in rootView, so it needs onCreateView to have inflated the layout first.
     * The page starts on the weather layout, with both detail panels and the ad containers hidden.
     * It runs before onCreateView reads the address from the arguments, so the ad check at the end
     * sees the field's value at that moment; applyAddress and updateAdVisibility apply the
     * address's own choice later.
     */
    public void bindViews() {
        clickLocationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        advancedAdsLayout = (LinearLayout) rootView.findViewById(R.id.ll_advanced_native_ads);
        nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        detailCurrentlyLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        detailCurrentlyLayout.setVisibility(View.GONE);
        detailWeatherLayout.setVisibility(View.GONE);
        // Tapping the location bar opens the user's location screen through MainActivity.
        clickLocationLayout.setOnClickListener(v -> onLocationClick(v));

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Scheme colors for animation
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        detailCurrentlyText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        detailWeatherText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        rainProbabilityText = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateIcon = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);

        // weatherEntity detail
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseIcon = (ImageView) rootView.findViewById(R.id.iv_moon_phases);

        // Recycler view
        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        chartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView moreHourText = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDayText = (TextView) rootView.findViewById(R.id.llMoreDay);
        // The ad containers start hidden.
        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        // These clicks all go to onClick, which switches on the view id.
        moreHourText.setOnClickListener(this);
        moreDayText.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        detailCurrentlyText.setOnClickListener(this);
        detailWeatherText.setOnClickListener(this);
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        // Swipe enabled when on top, swipe disabled when on bottom
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            updateSwipeEnabled();
        });

        // share weather
        shareIcon.setOnClickListener(v -> {
            shareWeather(v);
        });

        // rate app
        rateIcon.setOnClickListener(v -> {
            rateApp(v);
        });

        // An ad page swaps the weather layout for the ad layout and scrolls the ads back to the
        // top.
        if (address != null && address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        }

        // Hide or show the rate button
        updateRateVisibility(rateHidden);
    }

    /**
     * Shows the prepared chart items in a horizontal list. On API 24 and up, the minimum width is
     * the day count times 56dp, for example 8 days give 448dp in pixels.
     */
    public void bindChartAdapter(ArrayList<DayChartItem> mSummary) {
        DailyChartAdapter chartAdapter = new DailyChartAdapter(getContext(), mSummary);
        LinearLayoutManager dayLayout = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        chartRecycler.setLayoutManager(dayLayout);
        chartRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        chartRecycler.setAdapter(chartAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chartRecycler.setMinimumWidth((dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56)));
        }
    }

    /**
     * Rebuilds the daily list and then the chart. Exceptions are logged and swallowed, which also
     * covers one thrown while building the chart.
     */
    public void bindDailyAdapter() {
        try {
            dailyAdapter = new DailySummaryAdapter(getContext(), dailyList, timeZoneOffset, this);
            LinearLayoutManager dayLayout = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            dayRecycler.setLayoutManager(dayLayout);
            dayRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);

            //View SummaryLayout chart
            buildDailyChartData();

            // resize list
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth((dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56)));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Order matters: inflate, read the rate flag, bind views, set the lock text, read the address,
     * then create the loader. A host that is not a MainActivity throws on the cast, and that
     * exception is ignored, so the flag keeps its default.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        try {
            rateHidden = ((MainActivity) getContext()).hideRateButton;
        } catch (Exception ignored) {
        }

        bindViews();
        // With more than three saved addresses the lock text is hidden, for example 4 hides it and
        // 3 shows it.
        if (Preference.getAddressList(getContext()).size() > 3) {
            this.mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            this.mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        // Get from Arguments
        address = (Address) getArguments().getSerializable("Address");
        weatherPresenter = new WeatherDataLoader(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the pull-to-refresh spinner; what the page shows is kept. The pager calls it for the
     * current page and, on a network error, for every page.
     */
    public void pause() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Shows or hides the whole page. Before the view exists this does nothing.
     */
    public void setPageVisible(boolean visible) {
        if (rootView != null) {
            rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Chooses between the ad layout and the weather layout from the address flag; address must not
     * be null here.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the daily highs and lows into chart items that share one scale. For each day it rounds
     * the max and min in the chosen unit, records the spread between them, and tracks the largest
     * spread, the highest max and the highest min. It then gives every item a common container
     * height and hands the list to bindChartAdapter. Nothing happens until an entity with at least
     * one day is bound.
     */
    public void buildDailyChartData() {
        // Lay data min, max trong ngay
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }

        ArrayList<DayChartItem> mSummary = new ArrayList<>();

        // Largest daily spread, highest max and highest min over all days
        int largestSpread = 0;
        int highestMax = Integer.MIN_VALUE;
        int highestMin = Integer.MIN_VALUE;

        // Set date data for each day
        for (DataDay day : this.weatherEntity.getDaily().getData()) {
            double tempDoubleMax = day.getTemperatureMax();
            double tempDoubleMin = day.getTemperatureMin();

            if (!isFahrenheit()) {
                tempDoubleMax = WeatherUtils.fahrenheitToCelsius(tempDoubleMax);
                tempDoubleMin = WeatherUtils.fahrenheitToCelsius(tempDoubleMin);
            }

            long roundedMax = Math.round(tempDoubleMax);
            long roundedMin = Math.round(tempDoubleMin);

            // Example: a max of 77.6 and a min of 59.4 round to 78 and 59, which gives a spread of
            // 19.
            int spaceUnit = (int) Math.abs(roundedMax - roundedMin);
            if (largestSpread < spaceUnit) {
                largestSpread = spaceUnit;
            }

            // Get highest unit
            if (highestMax < roundedMax || (highestMax == Integer.MIN_VALUE && roundedMax < 0)) {
                highestMax = (int) roundedMax;
            }

            if (highestMin < roundedMin || (highestMin == Integer.MIN_VALUE && roundedMin < 0)) {
                highestMin = (int) roundedMin;
            }

            mSummary.add(
                    new DayChartItem(spaceUnit, (int) roundedMin, (int) roundedMax));
        }

        // Share the overall values with every day
        for (int i = 0; i < mSummary.size(); i++) {
            mSummary.get(i).scaleUnits = largestSpread;
            mSummary.get(i).minSpace = highestMin;
            mSummary.get(i).chartTopTemp = highestMax;
        }

        // Get viewLayout Height cao nhat
        int chartHeight = 0;

        for (int i = 0; i < mSummary.size(); i++) {
            DayChartItem summary = mSummary.get(i);
            // Pixels per degree are 120dp divided by the largest spread in integer division, for
            // example 360 px / 10 = 36. The height is the bar units times 36, plus 36 times the
            // distance from this day's max to the highest max. The division needs a largest spread
            // above zero; if every day's rounded max equals its min, it throws
            // ArithmeticException.
            int layoutHeight = ((UtilsLib.convertDPtoPixel(getContext(), 120) / summary.scaleUnits) * summary.barUnits) +
                    ((UtilsLib.convertDPtoPixel(getContext(), 120) / summary.scaleUnits) * Math.abs((summary.chartTopTemp - summary.maxTemp)));

            if (chartHeight < layoutHeight) {
                chartHeight = layoutHeight;
            }
        }

        // Extra 55dp on top of the tallest day
        chartHeight = chartHeight + UtilsLib.convertDPtoPixel(getContext(), 55);

        for (int i = 0; i < mSummary.size(); i++) {
            DayChartItem temperatureSummary = mSummary.get(i);
            temperatureSummary.containerHeight = chartHeight;
        }

        bindChartAdapter(mSummary);
    }

    /**
     * Null is ignored. Stores the address and flag and updates the lock text and the toolbar
     * title. It then either shows the ad layout, with the default background and no temperature
     * toggle, or shows the weather layout and starts requestWeatherData. The views must already be
     * bound.
     */
    public void applyAddress(Address address, boolean load) {
        if (address == null) {
            return;
        }
        this.address = address;
        this.loadData = load;
        boolean isAdView = address.isAdView();

        if (Preference.getAddressList(getContext()).size() > 3) {
            this.mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            this.mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }

        // Only a blank name is filled in, and only for the current-location entry, so saved names
        // stay as they are.
        if (this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) {
            // current location
            if (this.address.isCurrentAddress) {
                this.address.setFormatted_address(getContext()
                        .getString(R.string.txt_current_location));
            }
        }
        if (this.mainActivity != null) {
            this.mainActivity.setToolbarTitle(this.address.getFormatted_address());
        }

        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
            this.mainActivity.applyBackground(WeatherUtils.defaultBackground);
            this.mainActivity.setTemperatureToggleVisible(false);
        } else {
            this.mainActivity.setTemperatureToggleVisible(true);
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            requestWeatherData();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // After the base handling, a network error stops the spinner.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Closes the loading indicator and the spinner for every request type. For weather requests it
     * also re-enables the location button and shows the message; error must not be null, since
     * isEmpty is called on it.
     */
    @Override
    public void onError(RequestType requestType, int statusCode, String error) {
        WeatherUtils.dismissLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(this.getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            this.mainActivity.setLocationClickable(true);
            swipeRefresh.setRefreshing(false);
            if (!error.isEmpty()) {
                showToast(error);
            }
        }

        super.onError(requestType, statusCode, error);
    }

    /**
     * Formats the current wind speed in the unit saved under "WIND_SPEED_UNIT" (default km/h),
     * then appends the direction, for example "12 <km label>, <direction>". A stored value
     * matching none of the four units shows the raw speed with the mile label. The local
     * StringBuilder shadows the field, so this.windText is the TextView.
     */
    private void updateWindText() {
        if (currently == null) return;
        StringBuilder windText = new StringBuilder();

        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            double speed = WeatherUtils.convertWindSpeedToKmh(currently.getWindSpeed());
            windText.append(Math.round(speed));
            windText.append(" ");
            windText.append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            double speed = WeatherUtils.convertWindSpeedToMs(currently.getWindSpeed());
            windText.append(Math.round(speed));
            windText.append(" ");
            windText.append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            double speed = WeatherUtils.convertWindSpeedToKnot(currently.getWindSpeed());
            windText.append(Math.round(speed));
            windText.append(" ");
            windText.append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            double speed = WeatherUtils.convertWindSpeedToFts(currently.getWindSpeed());
            windText.append(Math.round(speed));
            windText.append(" ");
            windText.append(getContext().getString(R.string.distance_fts));
        } else {
            windText.append(Math.round(currently.getWindSpeed()));
            windText.append(" ");
            windText.append(getContext().getString(R.string.distance_mi));
        }

        // wind speed-wind bearing
        windText.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        this.windText.setText(windText.toString());
    }

    /**
     * Shows the date and clock in the location's zone. In 12-hour mode the hour and the AM/PM
     * marker go to separate views; in 24-hour mode the marker view is cleared. Exceptions are
     * ignored, including those raised before the views are bound.
     */
    @Override
    public void updateTime() {
        try {
            dateText.setText(DateTimeUtils.formatDayAndDate(getContext(), timeZoneOffset));
            if (!is12HourFormat()) {
                hourText.setText(DateTimeUtils.formatCurrentTime(timeZoneOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateTimeUtils.formatCurrentTime(timeZoneOffset, "hh:mm"));
                hourTypeText.setText(DateTimeUtils.formatCurrentTime(timeZoneOffset, "a"));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        // Precipitation intensity
        final NumberFormat mFormatter = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString())
                .equals(Precipitation.mm.toString())) {
            precipitationText.setText(mFormatter.format(
                    WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " +
                    getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(mFormatter.format(
                    currently.getPrecipIntensity()) + " " +
                    getContext().getString(R.string.unit_in));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Show the wind speed in the current unit
        updateWindText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handler() uses the current thread's looper, so the refresh runs on the main thread after
        // onResume returns.
        new Handler().post(() -> refreshHourlyView());
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();

        // Update time text
        dateText.setText(DateTimeUtils.formatDayAndDate(getContext(), timeZoneOffset));
    }

    /**
     * Redraws every temperature from currently and today in the chosen unit, with the same zero
     * padding as bindWeatherEntity. It then rebuilds the hourly adapter, rechecks the rain panel
     * and rebuilds the daily list and chart, since those all show temperatures.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
            if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) &
                    (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
        }
        /// tao list view horizontal hourly
        hourlyAdapter = new HourlyForecastAdapter(getContext(),
                hourlyData, timeZoneOffset, isFahrenheit(), is12HourFormat(), this, this);
        hourRecycler.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();

        summaryText.post(this::updateRainDetails);

        // Daily weather forecast data
        bindDailyAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();

        // Air pressure
        pressureText.setText(WeatherUtils.formatPressure(getContext(), currently.getPressure()));
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindText();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Reformats sunrise, sunset and the clock, and rebuilds the hourly list with the new
        // format.
        refreshHourlyView();
    }

    @Override
    public void handleClick(View view, boolean expand) {

    }

    /**
     * Pull-to-refresh goes through the same cache check as the first load, so data fresher than 15
     * minutes at the same place is not fetched again.
     */
    @Override
    public void onRefresh() {
        // start loading
        swipeRefresh.setRefreshing(true);
        requestWeatherData();
        this.mainActivity.setLocationClickable(true);
    }

    /**
     * Both "more" links check only that hourly data is present, then open a detail screen with the
     * lists, offset, background and address name as arguments, and lock the drawer closed.
     */
    @Override
    public void onClick(View v) {
        // Direct to More fragment container
        switch (v.getId()) {
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    this.mainActivity.dailyForecastFragment = new DailyForecastFragment();
                    Bundle bundleDay = new Bundle();
                    bundleDay.putSerializable("KEY_DAY", dailyList);
                    bundleDay.putInt("KEY_OFFSET", timeZoneOffset);
                    bundleDay.putInt("KEY_BACKGROUND", BackgroundResources.getBackgroundDrawable(currently.getIcon()));
                    bundleDay.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    this.mainActivity.dailyForecastFragment.setArguments(bundleDay);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.addFragment(this.mainActivity.dailyForecastFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    this.mainActivity.hourlyDetailFragment = new HourlyDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyList);
                    bundle.putInt("KEY_OFFSET", timeZoneOffset);
                    bundle.putInt("KEY_BACKGROUND", BackgroundResources.getBackgroundDrawable(currently.getIcon()));
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    this.mainActivity.hourlyDetailFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.addFragment(this.mainActivity.hourlyDetailFragment, true);
                }
                break;
            // Both detail views share the one dialog instance, created on first use.
            case R.id.tv_detail_currently:
                if (detailCurrentlyDialog == null) {
                    detailCurrentlyDialog = new WeatherDetailDialog();
                }
                detailCurrentlyDialog.showCurrentlyDialog(getContext(),
                        currently, timeZoneOffset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailCurrentlyDialog == null) {
                    detailCurrentlyDialog = new WeatherDetailDialog();
                }
                detailCurrentlyDialog.showDetailDialog(getContext(), weatherEntity, currently,
                        timeZoneOffset);
                break;
        }
    }

    /**
     * Parses the response on an io thread, stamps it with the address name and the current time
     * (read later by the 15-minute check), saves it, and signals when it is the first entity saved
     * for this address. Binding happens on the main thread. A null parse result reaches the error
     * callback, since RxJava 2 does not allow null values. super.onResult runs right after
     * subscribing, before the parse finishes.
     */
    @Override
    public void onResult(RequestType requestType, final String result, String locationKey) {
        WeatherUtils.dismissLoading();
        swipeRefresh.setRefreshing(false);

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Parse and cache in the background, bind on the main thread
            final Disposable disposable = Single.create((SingleEmitter<WeatherEntity> e) -> {
                WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(result);
                if (weatherEntity != null && address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());

                    // The old cache is read before saving, so notifyFirstWeatherSaved fires only
                    // when this address had no entity before.
                    boolean isHasCache = true;
                    WeatherEntity cacheEntity = ApplicationModules.getInstants()
                            .getWeatherData(getContext(), ApplicationModules.getAddressId(address));
                    if (cacheEntity == null) {
                        isHasCache = false;
                    }
                    ApplicationModules.getInstants().saveWeatherData(getContext(), ApplicationModules.getAddressId(address),
                            weatherEntity);
                    if (!isHasCache) {
                        WeatherUtils.notifyFirstWeatherSaved(getContext());
                    }
                }
                e.onSuccess(weatherEntity);
            })
                    .subscribeOn(Schedulers
                            .io())
                    .observeOn(AndroidSchedulers
                            .mainThread())
                    .subscribe(weatherEntity -> {

                        onWeatherLoaded(weatherEntity);

                    }, throwable -> {

                        onWeatherError(throwable);

                    });

            // The subscription is registered only when getActivity() is a BaseActivity.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).disposables.add(disposable);
            }
        }
        super.onResult(requestType, result, locationKey);
    }

    /**
     * Does nothing when the views or the activity are gone; otherwise binds a non-null entity,
     * stops the spinner and re-enables the location button.
     */
    private void onWeatherLoaded(WeatherEntity entity) throws Exception {
        if (swipeRefresh != null && this.mainActivity != null) {
            if (entity != null) {
                bindWeatherEntity(entity);
            }
            swipeRefresh.setRefreshing(false);
            this.mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Ends the refresh the same way as onWeatherLoaded but binds nothing, so the previous data
     * stays.
     */
    private void onWeatherError(Throwable throwable) throws Exception {
        if (swipeRefresh != null && this.mainActivity != null) {
            swipeRefresh.setRefreshing(false);
            this.mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Only day-name clicks are handled. They open an hourly view for the day at position, using
     * this address's coordinates, that day's time and the location offset. Any exception, such as
     * a position outside the daily list, is logged.
     */
    @Override
    public void onItemClick(View view, int position, boolean showMinMaxDay) {
        switch (view.getId()) {
            case R.id.tv_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String formattedAddress = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long dt = weatherEntity.getDaily().getData().get(position).getTime();
                        this.mainActivity.hourlyWeatherFragment = HourlyWeatherFragment.newInstance(formattedAddress, lat, lng, dt, timeZoneOffset);
                        if (address.isCurrentAddress) {
                            this.mainActivity.hourlyWeatherFragment.setUseCurrentAddress(true);
                        }
                        this.mainActivity.hourlyWeatherFragment.setDayData(weatherEntity.getDaily().getData().get(position));
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        this.mainActivity.addFragment(this.mainActivity.hourlyWeatherFragment, true);
                        break;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    /**
     * The current-details panel shows when the summary, wind or rain-probability view has text.
     */
    private void updateRainDetails() {
        if (WeatherUtils.hasText(summaryText) || WeatherUtils.hasText(windText) || WeatherUtils.hasText(rainProbabilityText)) {
            detailCurrentlyLayout.setVisibility(View.VISIBLE);
        } else {
            detailCurrentlyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same check as updateRainDetails; bindWeatherEntity posts this one.
     */
    private void refreshRainDetails() {
        if (WeatherUtils.hasText(summaryText) || WeatherUtils.hasText(windText) || WeatherUtils.hasText(rainProbabilityText)) {
            detailCurrentlyLayout.setVisibility(View.VISIBLE);
        } else {
            detailCurrentlyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh is enabled only while the weather scroll view is at the top.
     */
    private void updateSwipeEnabled() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    private void onLocationClick(View view) {
        this.mainActivity.openMyLocation();
    }

    private void shareWeather(View view) {
        AppState.shareApp(getContext());
    }

    private void rateApp(View view) {
        WeatherUtils.rateApp(getContext());
    }

    /**
     * Needs a bound entity; it reformats sunrise and sunset in the current time format and
     * rebuilds the hourly adapter so its items pick up the format and unit. onResume and
     * onTimeFormatChanged call it.
     */
    private void refreshHourlyView() {
        if (weatherEntity == null) {
            return;
        }

        if (!is12HourFormat()) {
            sunriseText.setText(DateTimeUtils.formatDateWithPattern(
                    weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
            sunsetText.setText(DateTimeUtils.formatDateWithPattern(
                    weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            sunriseText.setText(DateTimeUtils.formatDateWithPattern(
                    weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
            sunsetText.setText(DateTimeUtils.formatDateWithPattern(
                    weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }

        // Refresh the date and clock
        updateTime();

        // Reset the adapter
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData,
                timeZoneOffset, isFahrenheit(), is12HourFormat(), this, this);
        hourRecycler.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Only shows the panel, never hides it; resetDetailVisibility does the hiding.
     */
    private void showDetailLayoutIfData() {
        // Already has data
        if (WeatherUtils.hasText(humidityText) ||
                WeatherUtils.hasText(chanceOfRainText) ||
                WeatherUtils.hasText(precipitationText) ||
                WeatherUtils.hasText(feelsLikeText) ||
                WeatherUtils.hasText(sunriseText) ||
                WeatherUtils.hasText(dewPointText) ||
                WeatherUtils.hasText(cloudCoverText) ||
                WeatherUtils.hasText(uvIndexText) ||
                WeatherUtils.hasText(pressureText) ||
                WeatherUtils.hasText(moonPhaseText) ||
                WeatherUtils.hasText(sunsetText)) {
            detailWeatherLayout.setVisibility(View.VISIBLE);
        }
    }

    private void scrollHourlyToStart() {
        hourRecycler.scrollToPosition(0);
    }

    /**
     * Hides the panel, then posts the check so it reappears on the next main-looper pass only if a
     * detail field has text.
     */
    private void resetDetailVisibility() {
        detailWeatherLayout.setVisibility(View.GONE);
        new Handler().post(this::showDetailLayoutIfData);
    }

    /**
     * Runs only while the context is valid, and posts the scroll so it happens after the new
     * adapter has been laid out.
     */
    private void scheduleScrollToStart() {
        final Context context = getContext();
        if (WeatherUtils.isContextValid(context)) {
            try {
                hourRecycler.post(this::scrollHourlyToStart);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
