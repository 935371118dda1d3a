package app.progress;

/**
 * Listener of AppState.formatEvents: time and date format changes and the minute tick. Every
 * method is empty by default, so implementers override only the ones they react to.
 */
public interface ProgressListener {
    /** The 12/24-hour setting changed. */
    default void onTimeFormatChanged() {
    }

    /** The date pattern changed. */
    default void onDateFormatChanged() {
    }

    /** A minute passed: shown clocks should be refreshed. */
    default void updateTime() {
    }

    default void onSettingsChanged() {
    }
}
