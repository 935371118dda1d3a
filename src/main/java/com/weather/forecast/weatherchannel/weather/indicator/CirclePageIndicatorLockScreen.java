package com.weather.forecast.weatherchannel.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page indicator of the widget guide: a CirclePageIndicator with the same attributes and
 * defaults, whose colours the guide sets in code.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
