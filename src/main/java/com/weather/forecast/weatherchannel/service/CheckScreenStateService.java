package com.weather.forecast.weatherchannel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.receiver.LockScreenReceiver;

/**
 * Below Android O, keeps a LockScreenReceiver registered for screen on, screen off and user present
 * for as long as it runs, so the lock-screen overlay comes up. Stopped when the lock screen is
 * switched off. From O the application registers the receiver itself.
 */
public class CheckScreenStateService extends Service {

    private LockScreenReceiver screenReceiver;

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, CheckScreenStateService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new LockScreenReceiver();
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recreated after the process is killed, so the receiver comes back with it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
