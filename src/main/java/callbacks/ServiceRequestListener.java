package callbacks;

/**
 * Implemented by the service that shows the lock-screen overlay, which LockScreenPagerAdapter asks
 * to leave the lock screen.
 */
public interface ServiceRequestListener {
    /** The unlock bar was slid to the end, or the lock screen was switched off. */
    void onUnlock();

    /** The unlock bar was touched. */
    void onUnlockBarTouch();
}
