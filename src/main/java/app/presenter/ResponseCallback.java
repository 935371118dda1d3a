package app.presenter;

/**
 * Callback interface for HTTP requests
 */
public interface ResponseCallback {
    /**
     * Called when request completes
     *
     * @param result true if successful, false otherwise
     * @param object response data
     */
    void onResponse(boolean result, Object object);
}
