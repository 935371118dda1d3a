package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages.
 */
public class StoreUtils {

    /**
     * The pro version is published under this app's package name with this suffix.
     */
    private static final String PRO_PACKAGE_SUFFIX = ".pro";

    /**
     * Opens the pro version's page in the store app, or in the browser when no store app is
     * installed.
     */
    public static void openProVersion(Context context) {
        String packageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
