/*
 * Stand-in for adformat.InterstitialAdHelper of the app's ad library: the full-screen open-app ad
 * with a primary and a backup unit id. No ad is ever served here: a load tries both ids, each ends
 * in no fill on the main looper (as the SDK reports), and the listener then hears that the
 * open-app flow is complete, so the app moves past its splash. Nothing is shown.
 */
package adformat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAdHelper {
    private static final String TAG = "InterstitialAdHelper";

    /**
     * What the screen waiting on the open-app ad is told.
     */
    public interface InterstitialListener {
        /** The open-app ad is done with: closed, failed or given up. */
        void onAdOPACompleted();

        /** The ad is about to cover the screen, so the splash can go. */
        void hideSplash();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InterstitialListener listener;
    private final String unitId;
    private final String backupUnitId;
    private int loadingBackground;
    private boolean loading;
    private boolean paused;
    private boolean completionPending;

    public InterstitialAdHelper(Activity activity, InterstitialListener listener, String unitId, String backupUnitId) {
        this.listener = listener;
        this.unitId = unitId;
        this.backupUnitId = backupUnitId;
    }

    public void onResume() {
        paused = false;
        if (completionPending) {
            completionPending = false;
            complete();
        }
    }

    public void onPause() {
        paused = true;
    }

    /**
     * Clears what an earlier load left behind.
     */
    public void prepare() {
        handler.removeCallbacksAndMessages(null);
        loading = false;
        completionPending = false;
    }

    /**
     * The drawable shown behind the ad while it loads.
     */
    public void setLoadingBackground(int drawableRes) {
        loadingBackground = drawableRes;
    }

    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        Log.d(TAG, "load " + unitId + ", background " + loadingBackground);
        handler.post(() -> {
            Log.d(TAG, "No fill: " + unitId + ", trying backup " + backupUnitId);
            handler.post(() -> {
                Log.d(TAG, "No fill: " + backupUnitId);
                loading = false;
                // Told once the screen is in front again, like a shown ad would be.
                if (paused) {
                    completionPending = true;
                } else {
                    complete();
                }
            });
        });
    }

    private void complete() {
        if (listener != null) {
            listener.onAdOPACompleted();
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isShowing() {
        return false;
    }

    /**
     * Shows the ad if one is loaded; none ever is.
     */
    public void show(Activity activity) {
        Log.d(TAG, "show: no ad loaded");
    }
}
