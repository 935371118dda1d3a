package app.lifecycle;

/**
 * Listener of AppState.temperatureUnitEvents. Every method is empty by default, so implementers
 * override only the ones they react to.
 */
public interface LifecycleCallbacks {
    /** The °F/°C setting changed (AppState.temperatureUnitEvents.notifyListeners). */
    default void onTemperatureUnitChanged() {
    }

    default void onWeatherDataChanged() {
    }

    default void onDataChanged() {
    }
}
