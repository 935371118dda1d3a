/*
 * Fetches the "moreapp" string from a remote JSON endpoint, stores it with AppState and hands it
 * to a MoreAppsCallback. fetchMoreApps arms a 10-second timeout on the Handler, then sends the
 * request with this object as the ResponseCallback. Whichever comes first, the response or the
 * timeout, gives the callback its result, with "" meaning failure.
 */
package app.presenter;

import android.content.Context;
import android.os.Handler;

import app.state.AppState;

import com.utility.DebugLog;

import org.json.JSONObject;

public class MoreAppsLoader implements ResponseCallback {

    public interface MoreAppsCallback {
        void onMoreApps(String json);
    }

    private final Context context;
    /**
     * Not final, because onTimeout nulls it. After a timeout has fired, later responses are
     * delivered to no one.
     */
    private MoreAppsCallback callback;
    private volatile boolean loading = false;
    private Handler timeoutHandler = new Handler();

    public MoreAppsLoader(Context context, MoreAppsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void onTimeout() {
        // A response clears loading first, so a timeout that fires after it does nothing.
        if (loading) {
            loading = false;
            if (callback != null) {
                callback.onMoreApps("");
                callback = null;
            }
        }
    }

    @Override
    public void onResponse(boolean result, Object object) {
        // Cleared before anything else, so the pending timeout becomes a no-op.
        loading = false;
        if (context == null) return;
        if (result) {
            try {
                // The body must be a JSON object with a "moreapp" string: {"moreapp":"[...]"}
                // yields "[...]". A missing key or non-JSON body throws, and the callback gets "".
                String json = new JSONObject(String.valueOf(object)).getString("moreapp");
                DebugLog.loge(json);
                AppState.saveMoreApps(context, json);
                if (callback != null) {
                    callback.onMoreApps(json);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
                if (callback != null) {
                    callback.onMoreApps("");
                }
            }
        } else {
            DebugLog.loge(object);
            if (callback != null) {
                callback.onMoreApps("");
            }
        }
    }

    public void fetchMoreApps() {
        if (context == null) return;
        loading = true;
        // The timeout is posted before sending, after clearing the one an earlier call posted.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> onTimeout(), 10000);
        new HttpRequester2().sendGetWithSdkFix(
                context,
                "https://apps.example/moreapp.php?app_id=com.weather.forecast.weatherchannel",
                "com.weather.forecast.weatherchannelMORE_APPS_API",
                false,
                this
        );
    }
}
