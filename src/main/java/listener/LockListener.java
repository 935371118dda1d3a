package listener;

/**
 * Told when the lock screen is turned on or off; fromPage names the control that changed it.
 */
public interface LockListener {
    void onLockStateChanged(boolean enabled, String fromPage);
}
