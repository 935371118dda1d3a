/*
 * Stand-in for exit.ExitAdHelper of the app's ad library: the full-screen ad offered when the user
 * leaves the app. There is no ad to show here, so show() returns false (the caller falls back to
 * its own exit dialog) and the exit-ad screen counts as finished at once.
 */
package exit;

import android.app.Activity;
import android.util.Log;

public class ExitAdHelper {
    /** Language of the exit screen's texts. */
    public static String language;
    private static boolean finished;

    private ExitAdHelper() {
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void setFinished(boolean value) {
        finished = value;
    }

    /**
     * Returns true only when the exit ad is shown.
     */
    public static boolean show(Activity activity, int type, Object config, String appName) {
        Log.d("ExitAdHelper", "No exit ad for " + appName + " (" + language + ")");
        finished = true;
        return false;
    }
}
