/*
 * Builds a one-row transparent widget on CompactWeatherWidget, giving the base its own class, a
 * row count of 1 and a layout picked by the base's size checks.
 */
package com.weather.forecast.weatherchannel.widgets.transparent;

import android.content.Context;

import com.weather.forecast.weatherchannel.R;

import app.widget3.CompactWeatherWidget;

public class WidgetTransparentProvider_4x1 extends CompactWeatherWidget {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks run in order and the first true one wins; the plain transparent layout is
        // used when none is true.
        return isExpanded(context) ? R.layout.view_widget_transparent_4x1_note8 :
                isLarge(context) ? R.layout.view_widget_transparent_4x1_s8 :
                        isCompact(context) ? R.layout.view_widget_transparent_4x1_hl :
                                R.layout.view_widget_transparent_4x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

}
