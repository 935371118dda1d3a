package com.weather.forecast.weatherchannel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.service.LockScreenService;

/**
 * Screen on, screen off and user present: shows the lock-screen overlay through LockScreenService
 * while the lock screen is switched on (KEY_LOCK_SCREEN). Registered at runtime, by BaseApplication
 * from Android O and by CheckScreenStateService before it; since nothing unregisters the former,
 * the setting is checked on every broadcast.
 */
public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        try {
            if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) return;
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                case Intent.ACTION_SCREEN_ON:
                case Intent.ACTION_USER_PRESENT:
                    // A running service already shows the overlay until it is unlocked.
                    if (!UtilsLib.isServiceRunning(context, LockScreenService.class)) {
                        LockScreenService.start(context);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
