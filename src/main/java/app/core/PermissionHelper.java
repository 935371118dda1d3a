/*
 * Checks and requests location and notification permissions, and opens the app's settings page.
 * From Android 11, location is requested in steps: the first call asks for fine and coarse
 * location under request code 1004, and a later call, once both are held, asks for background
 * location under 1110. Older versions ask for all three at once under 1110. Results arrive in the
 * activity's permission callback, where the request code tells the requests apart.
 */
package app.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private static PermissionHelper instance;

    // ----------------------------------------------------------
    // Singleton
    // ----------------------------------------------------------

    public static PermissionHelper getInstance() {
        // Created on the first call and reused after that.
        if (instance == null)
            instance = new PermissionHelper();

        return instance;
    }

    public static boolean isBackgroundLocationGranted(Context context) {
        // Before Android 10 background location is not a separate permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;

        int granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        return granted == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI with this app's package name opens its details page; failures are
            // only printed.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------
    // Requests
    // ----------------------------------------------------------

    public static void requestLocationPermission(Context context) {
        // Permission requests need an Activity, so any other context makes this a silent no-op.
        if (!(context instanceof Activity)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            if (!getInstance().hasLocationPermission(context)) {
                // FIRST: foreground only
                getInstance().requestForegroundLocation(context);
            } else {
                // AFTER foreground granted → request background
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };

                ActivityCompat.requestPermissions(
                        (Activity) context,
                        permissions,
                        1110
                );
            }
        } else {
            // Android 10 and below
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };

            ActivityCompat.requestPermissions(
                    (Activity) context,
                    permissions,
                    1110
            );
        }
    }

    // ----------------------------------------------------------
    // Permission checks
    // ----------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both must be granted; coarse alone returns false.
        return fine == PackageManager.PERMISSION_GRANTED
                && coarse == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public boolean hasNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ----------------------------------------------------------
    // Granular requests
    // ----------------------------------------------------------

    public void requestForegroundLocation(Context context) {
        // As in requestLocationPermission, a context that is not an Activity returns without
        // asking.
        if (!(context instanceof Activity))
            return;

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        ActivityCompat.requestPermissions(
                (Activity) context,
                permissions,
                1004
        );
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public void requestNotificationPermission(Activity activity) {
        // The result arrives under request code 1109; unlike the location requests, this method
        // takes an Activity directly.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                1109
        );
    }
}
