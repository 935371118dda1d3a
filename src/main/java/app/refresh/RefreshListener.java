package app.refresh;

/**
 * Listener of AppState.pressureEvents.
 */
public interface RefreshListener {
    /** The pressure unit changed. */
    default void onPressureUnitChanged() {
    }
}
