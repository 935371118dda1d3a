/*
 * Supplies its inherited 5x1 widget base with its own class, a row count of 1, and a layout picked
 * by the base's size checks.
 */
package com.weather.forecast.weatherchannel.widgets;

import android.content.Context;

import com.weather.forecast.weatherchannel.R;

import widget.BaseWidget5x1Provider;

public class WidgetProvider_5x1 extends BaseWidget5x1Provider {

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first true check selects the layout, so expanded takes priority over large and
        // compact; with none true, the plain layout is used.
        return isExpanded(context) ? R.layout.view_widget_5x1_note8 :
                isLarge(context) ? R.layout.view_widget_5x1_s8 :
                        isCompact(context) ? R.layout.view_widget_5x1_hl :
                                R.layout.view_widget_5x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

}
