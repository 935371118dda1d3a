package items;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.weather.DataHour;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;

import app.core.DateTimeUtils;
import app.core.WeatherUtils;
import app.widget.WidgetHelper;

/**
 * Rows of a widget's hourly list: one page of hours from the current one on, taken from the cached
 * forecast of the address the widget shows. A tap on a row (WIDGET_HOURLY_NEXT) puts the widget id
 * in WidgetHelper.hourlyPageTaps; the next data change then moves to the following page, wrapping
 * to the first.
 */
public class HourlyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final int HOURS_PER_PAGE = 5;

    private final Context context;
    private final int appWidgetId;
    private final List<DataHour> hours = new ArrayList<>();
    private int page = 0;
    private int offsetMillis = 0;

    public HourlyRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Nothing to prepare: the host calls onDataSetChanged right after, which loads the rows.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Each pending tap of this widget moves one page on.
        while (WidgetHelper.hourlyPageTaps.remove(String.valueOf(appWidgetId))) {
            page++;
        }
        hours.clear();
        WeatherEntity weather = ApplicationModules.getInstants()
                .getWeatherData(context, WidgetHelper.getAddressId(context, appWidgetId));
        if (weather == null || weather.getHourly() == null || weather.getHourly().getData() == null) {
            page = 0;
            return;
        }
        offsetMillis = weather.getOffsetMillis();
        // Hours that ended before now are skipped; times are Unix seconds.
        long now = System.currentTimeMillis();
        List<DataHour> upcoming = new ArrayList<>();
        for (DataHour hour : weather.getHourly().getData()) {
            if (hour.getTime() * 1000L + 3600000L > now) {
                upcoming.add(hour);
            }
        }
        int pages = (upcoming.size() + HOURS_PER_PAGE - 1) / HOURS_PER_PAGE;
        if (pages == 0) {
            page = 0;
            return;
        }
        page = page % pages;
        int start = page * HOURS_PER_PAGE;
        hours.addAll(upcoming.subList(start, Math.min(start + HOURS_PER_PAGE, upcoming.size())));
    }

    @Override
    public void onDestroy() {
        hours.clear();
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.item_widget_hourly);
        if (position < 0 || position >= hours.size()) {
            return row;
        }
        DataHour hour = hours.get(position);
        String pattern = WeatherUtils.is12HourFormat(context) ? "h a" : "HH:mm";
        row.setTextViewText(R.id.tv_item_time, DateTimeUtils.formatTimeInZone(hour.getTime() * 1000L, offsetMillis, pattern));
        row.setImageViewResource(R.id.iv_item_icon, WeatherUtils.getWeatherIcon(hour.getIcon()));
        long temperature = Math.round(hour.getTemperature());
        if (!WeatherUtils.isFahrenheit(context)) {
            temperature = Math.round(WeatherUtils.fahrenheitToCelsius(temperature));
        }
        row.setTextViewText(R.id.tv_item_temp, temperature + "\u00B0");
        // The row's template is WIDGET_HOURLY_NEXT; the empty fill-in only triggers it.
        row.setOnClickFillInIntent(R.id.ll_widget_item, new Intent());
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
