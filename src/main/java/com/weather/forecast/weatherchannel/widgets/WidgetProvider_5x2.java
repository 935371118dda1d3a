/*
 * Supplies its inherited 5x2 widget base with its own class, a row count of 2, and a layout chosen
 * from four by the base's size checks.
 */
package com.weather.forecast.weatherchannel.widgets;

import android.content.Context;

import com.weather.forecast.weatherchannel.R;

import widget.BaseWidget5x2Provider;

public class WidgetProvider_5x2 extends BaseWidget5x2Provider {

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x2.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks are evaluated in order and the first true one wins; the plain layout is the
        // fallback when none match.
        return isExpanded(context) ? R.layout.view_widget_5x2_note8 :
                isLarge(context) ? R.layout.view_widget_5x2_s8 :
                        isCompact(context) ? R.layout.view_widget_5x2_hl :
                                R.layout.view_widget_5x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }
}
