/*
 * Broadcast receiver that starts the ongoing notification service when triggered, but only while
 * the ongoing notification setting is enabled.
 */
package com.weather.forecast.weatherchannel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import app.core.WeatherUtils;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the setting check or the service start is caught and logged, so
        // onReceive never throws.
        try {
            DebugLog.loge("");
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                OngoingNotificationService.start(context);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
