/*
 * Builds a two-row transparent widget on ExtendedCompactWidget, giving the base its own class, a
 * row count of 2 and a layout picked by the base's size checks.
 */
package com.weather.forecast.weatherchannel.widgets.transparent;

import android.content.Context;

import com.weather.forecast.weatherchannel.R;

import app.widget3.ExtendedCompactWidget;

public class WidgetTransparentProvider_4x2 extends ExtendedCompactWidget {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first true check decides, so expanded outranks large and compact; with none true,
        // the plain transparent layout is chosen.
        return isExpanded(context) ? R.layout.view_widget_transparent_4x2_note8 :
                isLarge(context) ? R.layout.view_widget_transparent_4x2_s8 :
                        isCompact(context) ? R.layout.view_widget_transparent_4x2_hl :
                                R.layout.view_widget_transparent_4x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

}
