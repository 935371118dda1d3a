package app.error;

/**
 * Listener of AppState.windSpeedEvents. Every method is empty by default, so implementers override
 * only the ones they react to.
 */
public interface ErrorListener {
    /** The wind speed unit changed. */
    default void onWindSpeedUnitChanged() {
    }

    default void onUpdate() {
    }
}
