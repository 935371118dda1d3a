/*
 * Checks whether the app may post notifications and opens the app's notification settings screen
 * in the system.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPermissionHelper {


    public static  int REQUEST_CODE = 1101;
    public Context context;

    public NotificationPermissionHelper(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {

        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void openNotificationSettings(Activity activity) {
        try {
            String packageName = activity.getPackageName();
            // The package name and uid are sent under plain extra keys, and from Android 8 the
            // package name is also sent under the platform's package extra.
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("app_package", packageName)
                    .putExtra("app_uid", activity.getApplicationInfo().uid);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            }

            // The result comes back to the activity's onActivityResult with REQUEST_CODE; a
            // failure, such as no matching settings activity, is only printed.
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
