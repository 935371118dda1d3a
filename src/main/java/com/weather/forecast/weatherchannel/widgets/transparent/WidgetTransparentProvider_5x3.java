/*
 * Provides a three-row transparent widget on ExtendedDetailedWidget, choosing a layout by size.
 * After the base update, it binds collection adapters, refreshes the widget and pushes the views
 * to the manager.
 */
package com.weather.forecast.weatherchannel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.forecast.weatherchannel.R;

import app.widget3.ExtendedDetailedWidget;

import app.core.WeatherUtils;

public class WidgetTransparentProvider_5x3 extends ExtendedDetailedWidget {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first true check wins, falling back to the plain transparent layout when none apply.
        return isExpanded(context) ? R.layout.view_widget_transparent_5x3_note8 :
                isLarge(context) ? R.layout.view_widget_transparent_5x3_s8 :
                        isCompact(context) ? R.layout.view_widget_transparent_5x3_hl :
                                R.layout.view_widget_transparent_5x3;
    }

    @Override
    public int getRowCount() {
        // Returns 3, and this override is the only place the row count for this widget is set.
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Called first because remoteViews is examined only after the base update; when it stays
        // null, the extra binding and push are skipped.
        super.updateWidget(context, appWidgetManager, appWidgetId);
        if (remoteViews != null) {
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.refreshWidget(context, appWidgetId);
            // Pushed last so the manager receives views that already include the bound adapters.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}
