package style;

import com.weather.forecast.weatherchannel.R;

/**
 * Attributes of CirclePageIndicator: android:orientation, android:background, centered, fillColor,
 * pageColor, radius, snap, strokeColor, strokeWidth (R.styleable.CirclePageIndicator; read with
 * its R.styleable.CirclePageIndicator_* indices).
 */
public class IndicatorStyleable {
    public static final int[] CIRCLE_PAGE_INDICATOR = R.styleable.CirclePageIndicator;
}
