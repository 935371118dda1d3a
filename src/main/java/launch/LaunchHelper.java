package launch;

import android.app.Activity;

import com.utility.SharedPreference;

/**
 * Counts the app's starts and remembers when it was last brought back.
 */
public class LaunchHelper {

    private static final String KEY_LAUNCH_COUNT = "KEY_APP_LAUNCH_COUNT";
    private static final String KEY_LAST_RESUMED = "KEY_APP_LAST_RESUMED";

    /**
     * Called once the start-up flow of the main screen is done. source tells where the start
     * came from (empty for a normal start); every start is counted alike.
     */
    public static void onAppStarted(Activity activity, String source) {
        int count = SharedPreference.getInt(activity, KEY_LAUNCH_COUNT, 0);
        SharedPreference.setInt(activity, KEY_LAUNCH_COUNT, count + 1);
    }

    public static void onAppResumed(Activity activity) {
        SharedPreference.setLong(activity, KEY_LAST_RESUMED, System.currentTimeMillis());
    }
}
