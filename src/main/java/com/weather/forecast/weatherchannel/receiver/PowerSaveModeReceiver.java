package com.weather.forecast.weatherchannel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import app.core.WeatherUtils;

/**
 * Registered at runtime by WidgetHelper for android.os.action.POWER_SAVE_MODE_CHANGED. Redraws
 * every widget so its power-save warning icon shows or hides with the mode.
 */
public class PowerSaveModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            WeatherUtils.updateAllWidgets(context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
