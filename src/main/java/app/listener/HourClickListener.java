package app.listener;

/**
 * Owner of an hourly strip, handed to HourlyForecastAdapter. No hour tap is reported through it
 * yet, so it has no method.
 */
public interface HourClickListener {
}
