/*
 * Sends HTTP GET requests through the application's shared Volley request queue and hands each
 * outcome to a caller-supplied callback. Every public method builds a StringRequest whose
 * parseNetworkResponse reads the body as UTF-8 and keeps the response's cache headers, turns
 * caching off, optionally cancels pending requests with the same tag, and then enqueues the
 * request under that tag. The methods differ in what reaches the callback: sendGet and the two
 * RequestCallback variants pass the body through WeatherUtils.decodeResponse, while
 * sendGetWithSdkFix forwards it raw. Results arrive later in the Volley listeners, so nothing is
 * returned to the caller.
 */
package app.presenter;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.BaseApplication;

import app.core.WeatherUtils;

public class HttpRequester2 {

    private static final Object lock = new Object();

    // Intentionally does nothing
    public static void logResponse(String response) {
    }

    /**
     * Reports through ResponseCallback: success passes the decoded body, with a null decode turned
     * into an empty string, and failure passes the VolleyError object itself rather than a
     * message.
     */
    public void sendGet(String url, final String tag, boolean cancelAll,
            ResponseCallback callback) {
        Request<String> strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.logd("getResponseFromRequestGet");
                        String result = WeatherUtils.decodeResponse(response);
                        logResponse(result);
                        if (callback != null) {
                            callback.onResponse(true, result == null ? "" : result);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.loge(error.getMessage());
                        if (callback != null) {
                            callback.onResponse(false, error);
                        }
                    }
                }) {
            // Decodes the raw bytes as UTF-8 whatever charset the server declares, unlike the
            // stock StringRequest parsing; any exception while decoding makes this return null.
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    String ss = new String(response.data, "UTF-8");
                    return Response
                            .success(ss, HttpHeaderParser
                                    .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // A 5000 ms timeout, zero retries and a 0.0 backoff multiplier, so a stalled request fails
        // once after five seconds and goes straight to the error listener.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        // Caching is off, so each call reaches the network instead of being answered from Volley's
        // cache.
        strReq.setShouldCache(false);
        try {
            // With cancelAll set, every still-pending request queued under the same tag is dropped
            // first, so only the newest one delivers a result; cancelled requests call neither
            // listener.
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            // Any exception while reaching the application's queue is swallowed, and in that case
            // the request is never sent and the callback never runs.
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the same request as sendGet but reports through RequestCallback, echoing requestType
     * so one callback can serve several kinds of request, and maps each failure class to a numeric
     * code.
     */
    public void sendGetWithErrorCodes(String url, final String tag,
            boolean cancelAll, RequestCallback callback, RequestType requestType) {
        Request<String> strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.logd("getResponseFromRequestGet");
                        String result = WeatherUtils.decodeResponse(response);
                        logResponse(result);
                        if (callback != null) {
                            // The decoded body is passed as it is, so it can be null here, and the
                            // extra argument is always empty.
                            callback.onResult(requestType, result, "");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        if (callback != null) {
                            // Order matters: in Volley NoConnectionError is a subclass of
                            // NetworkError, so it must be tested first to yield 201 rather than
                            // 102. Example: a request that times out after five seconds yields
                            // onError(requestType, 408, "Network Error"). An error matching none
                            // of these classes produces no callback.
                            if (error instanceof TimeoutError) {
                                callback.onError(requestType, 408, "Network Error");
                            } else if (error instanceof NoConnectionError) {
                                callback.onError(requestType, 201, "Network Error");
                            } else if (error instanceof AuthFailureError) {
                                callback.onError(requestType, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                callback.onError(requestType, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                callback.onError(requestType, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                callback.onError(requestType, 103, "Network Error");
                            }
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    String ss = new String(response.data, "UTF-8");
                    return Response
                            .success(ss, HttpHeaderParser
                                    .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // Same five-second, no-retry policy and cache bypass as sendGet.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        strReq.setShouldCache(false);

        try {
            if (cancelAll) {
                // Tag cancellation and swallowed queueing errors behave as in sendGet.
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Differs from sendGetWithErrorCodes in logging the raw body and in passing extraTag as the
     * callback's extra argument, so the receiver can tell apart requests of the same requestType.
     */
    public void sendGetWithTag(String url, final String tag, boolean cancelAll,
            RequestCallback callback, RequestType requestType, String extraTag) {
        Request<String> strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.logd("Raw response: " + response);
                        String result = WeatherUtils.decodeResponse(response);
                        logResponse(result);
                        if (callback != null) {
                            // The callback gets a second decode of the raw response rather than
                            // result, which only goes to logResponse.
                            callback.onResult(requestType, WeatherUtils.decodeResponse(response), extraTag);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        if (callback != null) {
                            // Same error-class-to-code mapping, in the same order, as
                            // sendGetWithErrorCodes.
                            if (error instanceof TimeoutError) {
                                callback.onError(requestType, 408, "Network Error");
                            } else if (error instanceof NoConnectionError) {
                                callback.onError(requestType, 201, "Network Error");
                            } else if (error instanceof AuthFailureError) {
                                callback.onError(requestType, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                callback.onError(requestType, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                callback.onError(requestType, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                callback.onError(requestType, 103, "Network Error");
                            }
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    String ss = new String(response.data, "UTF-8");
                    return Response
                            .success(ss, HttpHeaderParser
                                    .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        strReq.setShouldCache(false);

        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards the body without WeatherUtils.decodeResponse and reports failures as strings: a
     * null or empty body becomes onResponse(false, "Server error"), and a VolleyError becomes its
     * String.valueOf text.
     */
    public void sendGetWithSdkFix(Context context, String url, final String tag,
            boolean cancelAll, ResponseCallback callback) {
        Request<String> strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response == null || response.isEmpty()) {
                            if (callback != null) {
                                callback.onResponse(false, "Server error");
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onResponse(true, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onResponse(false, String.valueOf(error));
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    String ss = new String(response.data, "UTF-8");
                    return Response
                            .success(ss, HttpHeaderParser
                                    .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        // Only caching is changed here; no retry policy is set, so Volley's default timeout and
        // retry count apply.
        strReq.setShouldCache(false);

        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception ignored) {
        }
    }
}
