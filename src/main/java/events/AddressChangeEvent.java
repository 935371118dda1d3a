package events;

/**
 * Events posted on the EventBus between screens, services and widgets. Posted on their own, or as
 * the type of an AddressEvent.
 */
public enum AddressChangeEvent {
    /** The open-app ad starts or stops loading (InterstitialLoadingEvent). */
    INTERSTITIAL_LOADING,
    /** The dark-background setting changed. */
    DARK_BACKGROUND_ENABLE,
    /** Open or close the main screen's navigation menu. */
    OPEN_NAV_MENU,
    /** Re-check whether the auto-start warning is needed. */
    CHECK_AUTO_START_MANAGER,
    /** The current location was detected again. */
    CURRENT_ADDRESS_CHANGED,
    /** The share-location-data setting changed. */
    SHARE_LOCATION_DATA_STATE_CHANGED
}
