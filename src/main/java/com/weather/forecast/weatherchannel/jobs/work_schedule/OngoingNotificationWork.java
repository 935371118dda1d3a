/*
 * Keeps the ongoing notification service alive while its setting is enabled. A 15-minute periodic
 * job checks whether OngoingNotificationService is running and starts it if not. scheduleWork
 * cancels the job and re-enqueues it under one unique name with REPLACE. A run that finds the
 * setting off cancels the job itself.
 */
package com.weather.forecast.weatherchannel.jobs.work_schedule;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.WeatherUtils;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import java.util.concurrent.TimeUnit;

public class OngoingNotificationWork extends Worker {
    public OngoingNotificationWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Exceptions from WorkManager are swallowed here and in scheduleWork.
     */
    public static void cancelWork(Context context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork("OngoingNotificationWork");
        } catch (Exception ignored) {
        }
    }

    /**
     * The request has no initial delay, so the first check can run right after scheduling.
     */
    public static void scheduleWork(Context context) {
        cancelWork(context);
        try {
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(OngoingNotificationWork.class, 15, TimeUnit.MINUTES).build();
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("OngoingNotificationWork", ExistingPeriodicWorkPolicy.REPLACE, req);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        DebugLog.loge("OngoingNotificationWork");
        Context context = getApplicationContext();
        if (WeatherUtils.isOngoingNotificationEnabled(context)) {
            boolean isRunning = UtilsLib.isServiceRunning(context, OngoingNotificationService.class);
            if (!isRunning) {
                OngoingNotificationService.start(context);
            }
        } else {
            cancelWork(context);
        }
        return ListenableWorker.Result.success();
    }
}
