package app.theme;

/**
 * Listener of AppState.precipitationEvents.
 */
public interface ThemeListener {
    /** The precipitation unit changed. */
    default void onPrecipitationUnitChanged() {
    }
}
