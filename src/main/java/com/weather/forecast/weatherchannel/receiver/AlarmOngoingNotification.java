package com.weather.forecast.weatherchannel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.e.l;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is logged and swallowed, so a failure never propagates out of onReceive.
        try {
            DebugLog.loge("");
            if (l.t(context)) {
                // Only runs when the check above passes.
                OngoingNotificationService.a(context, new Intent());
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
