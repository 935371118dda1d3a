/*
 * Receives results and numeric error codes tagged with their request type.
 */
package app.presenter;

public interface RequestCallback {
    void onResult(RequestType requestType, String response, String extra);

    void onError(RequestType requestType, int errorCode, String message);
}
