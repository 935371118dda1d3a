/*
 * Finds the device's location through an IP-lookup service. It reports the raw JSON through
 * RequestCallback.onResult, or a failure through onError with code -101. When no API key is stored
 * and none has been requested yet, detectLocation first calls requestApiKey, which saves the key
 * and calls detectLocation again. Each request posts a 10-second timeout Runnable on the Handler,
 * after removing any timeout already posted. A response sets its done flag and removes both
 * timeouts. A timeout that finds its request still pending cancels it in the request queue by tag
 * and reports failure. The loading flag tells whether either step is still outstanding.
 */
package app.presenter;

import android.content.Context;
import android.os.Handler;

import com.weather.forecast.weatherchannel.BaseApplication;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;

public class LocationDetector {

    /**
     * Never reset, so a key is requested at most once per instance. A key that is still empty
     * after that goes straight into the lookup URL.
     */
    private boolean keyRequested = false;
    private RequestCallback listener;
    private Handler handler;
    /**
     * Static, so every instance shares the same 10-second limit.
     */
    private static int timeoutMillis = 10000;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private volatile boolean loading = false;
    /**
     * The done flags start true, so a timeout Runnable that runs with no request pending does
     * nothing.
     */
    private volatile boolean keyRequestDone = true;
    private volatile boolean networkRequestDone = true;

    public LocationDetector(RequestCallback listener) {
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the detector must
        // be built on a thread that has one. Timeouts and their callbacks run on that thread.
        this.handler = new Handler();
    }

    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A timeout that fires after the response has arrived finds the flag true and reports
            // nothing.
            if (!networkRequestDone) {
                loading = false;
                try {
                    if (BaseApplication.getInstance() != null) {
                        BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!keyRequestDone) {
                loading = false;
                try {
                    if (BaseApplication.getInstance() != null) {
                        BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    private void requestApiKey(Context context) {
        keyRequested = true;
        keyRequestDone = false;
        loading = true;
        new HttpRequester2().sendGet(
                WeatherUrls.buildIpLocationUrl(),
                "REQUEST_TAG_GET_KEY",
                true,
                new ResponseCallback() {
                    @Override
                    public void onResponse(boolean result, Object object) {
                        keyRequestDone = true;
                        // Both timeouts are removed, because whichever step posted last may be the
                        // one pending.
                        handler.removeCallbacks(networkTimeoutTask);
                        handler.removeCallbacks(keyTimeoutTask);
                        if (result) {
                            String key = String.valueOf(object);
                            // Empty bodies and bodies carrying Volley or exception text are
                            // rejected as keys.
                            if (!key.isEmpty()
                                    && !key.contains("com.android.volley")
                                    && !key.contains("Exception")) {
                                // The key is written only when it differs from the stored one.
                                if (!key.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                                    PreferenceHelper.saveApiKeyFindLocation(context, key);
                                }
                                // The saved key is now non-empty, so this call goes straight to
                                // the lookup. loading stays true across the two requests.
                                detectLocation(context);
                            } else if (listener != null) {
                                loading = false;
                                listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        } else {
                            loading = false;
                            if (listener != null) {
                                listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        }
                    }
                }
        );

        try {
            // Clearing before posting leaves exactly one pending timeout, even when calls overlap.
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(keyTimeoutTask, timeoutMillis);
        } catch (Exception ignored) {
        }
    }

    public void detectLocation(Context context) {
        if (context == null) return;
        if (BaseApplication.getInstance() == null) {
            BaseApplication.sendRefreshBroadcast(context);
        }

        // Without a stored key, fetch one first (only once)
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // When a key was already requested but the stored key is still empty, the check fails and
        // the lookup runs with an empty key.
        if (apiKey.isEmpty() && !keyRequested) {
            requestApiKey(context);
            return;
        }

        networkRequestDone = false;
        loading = true;
        HttpRequester2 requester = new HttpRequester2();
        String url = WeatherUrls.buildIpFindUrl(apiKey);
        requester.sendGetWithSdkFix(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean result, Object object) {
                loading = false;
                networkRequestDone = true;
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                // Success needs a body that contains "country_code". A failed result, or a body
                // without that text, reports an error instead.
                if (result && String.valueOf(object).contains("country_code")) {
                    listener.onResult(requestType, String.valueOf(object), "");
                } else if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(networkTimeoutTask, timeoutMillis);
        } catch (Exception ignored) {
        }
    }

    /**
     * True from the start of a request until its response or timeout has been handled.
     */
    public boolean isLoading() {
        return loading;
    }
}
