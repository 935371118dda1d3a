package app.listener;

import android.view.View;

/**
 * Told of taps on forecast controls (the lock screen's settings, camera, share and rate icons and
 * its settings dialog's Done button). The flag is true for icon taps and false for Done.
 */
public interface ForecastSettings {
    void handleClick(View view, boolean flag);
}
