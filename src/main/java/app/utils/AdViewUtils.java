package app.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Puts ad views into their containers. Every method accepts a null container or view and then does
 * nothing.
 */
public final class AdViewUtils {

    private AdViewUtils() {
    }

    /**
     * Sets the container's layout height in pixels, e.g. 0 to collapse it.
     */
    public static void setHeight(ViewGroup container, int height) {
        if (container == null) {
            return;
        }
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null) {
            params.height = height;
            container.setLayoutParams(params);
        }
    }

    /**
     * Empties the container so it holds only the ad that comes next.
     */
    public static void prepareContainer(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Moves the ad view into the container, taking it out of any other parent first. A view that
     * is already there stays.
     */
    public static void addAdView(ViewGroup container, View adView) {
        if (container == null || adView == null || adView.getParent() == container) {
            return;
        }
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);
    }
}
