package listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores taps coming faster than MIN_CLICK_INTERVAL after the last one, so a
 * double tap opens a screen only once.
 */
public abstract class SingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;
    private long lastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
