/*
 * Broadcast receiver for two actions: each system minute tick sends a refresh to the ongoing
 * notification service if that notification is enabled, while the custom refresh action starts the
 * service.
 */
package com.weather.forecast.weatherchannel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import app.core.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {

    private static void refresh(Context context) {
        OngoingNotificationService.sendRefresh(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                // The refresh runs on a new thread, so onReceive returns without waiting for it.
                new Thread(() -> refresh(context)).start();
            }
        }else if ("REFRESH_ONGOING_NOTIFICATION".equals(intent.getAction())){
                // Unlike the tick path, this starts the service without checking the enabled
                // setting.
                OngoingNotificationService.start(context);

        }
    }
}
