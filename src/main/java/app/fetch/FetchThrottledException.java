/*
 * Represents a fetch failure caused by throttling and stores the given throttle end time. When
 * only the time is given, the message defaults to "Fetch was throttled.".
 */
package app.fetch;

public class FetchThrottledException extends BaseFetchException {

    private final long throttleMillis;

    public FetchThrottledException(long throttleEndTimeMillis) {
        this("Fetch was throttled.", throttleEndTimeMillis);
    }

    public FetchThrottledException(String message, long throttleEndTimeMillis) {
        super(message);
        this.throttleMillis = throttleEndTimeMillis;
    }
}
