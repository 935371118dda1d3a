package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;

import java.util.Locale;

/**
 * Device traits: small screens, and makers whose phones stop background work unless the app is
 * allowed to auto-start in their own settings screen.
 */
public class DeviceUtils {

    /**
     * Maker (lower case) and the auto-start screen of its security app.
     */
    private static final String[][] AUTO_START_MANAGERS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"}
    };

    private static final String KEY_AUTO_START_OPENED = "AUTO_START_MANAGER_OPENED";

    public static boolean hasAutoStartManager(Context context) {
        return findAutoStartManager() != null;
    }

    /**
     * True until the user has gone to the auto-start screen from the dialog once.
     */
    public static boolean isAutoStartWarningNeeded(Context context) {
        return hasAutoStartManager(context) && !SharedPreference.getBoolean(context, KEY_AUTO_START_OPENED, false);
    }

    /**
     * Explains why auto-start is needed; "Open settings" opens the maker's screen (or the app's
     * settings when it cannot be opened) and then calls the listener.
     */
    public static void showAutoStartDialog(Context context, MaterialDialog.SingleButtonCallback listener) {
        new MaterialDialog.Builder(context)
                .title(R.string.title_auto_start_manager)
                .content(R.string.msg_auto_start_manager)
                .positiveText(R.string.action_open_settings)
                .negativeText(R.string.button_cancel)
                .onPositive((dialog, which) -> {
                    SharedPreference.setBoolean(context, KEY_AUTO_START_OPENED, true);
                    openAutoStartManager(context);
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .build()
                .show();
    }

    /**
     * Screens narrower than 320 dp leave no room for the place name and date on widgets.
     */
    public static boolean isSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 320;
    }

    private static String[] findAutoStartManager() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        for (String[] manager : AUTO_START_MANAGERS) {
            if (maker.equals(manager[0])) {
                return manager;
            }
        }
        return null;
    }

    private static void openAutoStartManager(Context context) {
        String[] manager = findAutoStartManager();
        try {
            if (manager == null) throw new IllegalStateException("No auto-start manager");
            Intent intent = new Intent().setComponent(new ComponentName(manager[1], manager[2]));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.loge(e);
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }
}
