package items;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.weather.DataDay;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;

import app.core.DateTimeUtils;
import app.core.WeatherUtils;
import app.widget.WidgetHelper;

/**
 * Rows of a widget's daily list: one page of days taken from the cached forecast of the address
 * the widget shows. A tap on a row (WIDGET_DAILY_NEXT) puts the widget id in
 * WidgetHelper.dailyPageTaps; the next data change then moves to the following page, wrapping
 * to the first.
 */
public class DailyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final int DAYS_PER_PAGE = 5;

    private final Context context;
    private final int appWidgetId;
    private final List<DataDay> days = new ArrayList<>();
    private int page = 0;
    private int offsetMillis = 0;

    public DailyRemoteViewsFactory(Context context, Intent intent) {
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
        while (WidgetHelper.dailyPageTaps.remove(String.valueOf(appWidgetId))) {
            page++;
        }
        days.clear();
        WeatherEntity weather = ApplicationModules.getInstants()
                .getWeatherData(context, WidgetHelper.getAddressId(context, appWidgetId));
        if (weather == null || weather.getDaily() == null || weather.getDaily().getData() == null) {
            page = 0;
            return;
        }
        offsetMillis = weather.getOffsetMillis();
        List<DataDay> all = weather.getDaily().getData();
        int pages = (all.size() + DAYS_PER_PAGE - 1) / DAYS_PER_PAGE;
        if (pages == 0) {
            page = 0;
            return;
        }
        page = page % pages;
        int start = page * DAYS_PER_PAGE;
        days.addAll(all.subList(start, Math.min(start + DAYS_PER_PAGE, all.size())));
    }

    @Override
    public void onDestroy() {
        days.clear();
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.item_widget_daily);
        if (position < 0 || position >= days.size()) {
            return row;
        }
        DataDay day = days.get(position);
        // Times are Unix seconds; "EEE" gives the short day name, e.g. "Mon".
        row.setTextViewText(R.id.tv_item_day, DateTimeUtils.formatTimeInZone(day.getTime() * 1000L, offsetMillis, "EEE"));
        row.setImageViewResource(R.id.iv_item_icon, WeatherUtils.getWeatherIcon(day.getIcon()));
        long max = Math.round(day.getTemperatureMax());
        long min = Math.round(day.getTemperatureMin());
        if (!WeatherUtils.isFahrenheit(context)) {
            max = Math.round(WeatherUtils.fahrenheitToCelsius(max));
            min = Math.round(WeatherUtils.fahrenheitToCelsius(min));
        }
        row.setTextViewText(R.id.tv_item_temp_max, max + "\u00B0");
        row.setTextViewText(R.id.tv_item_temp_min, min + "\u00B0");
        // The row's template is WIDGET_DAILY_NEXT; the empty fill-in only triggers it.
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
