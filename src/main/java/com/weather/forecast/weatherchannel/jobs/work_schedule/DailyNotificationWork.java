/*
 * Posts a weather notification at the 8, 12 and 18 o'clock slots through WorkManager, using one
 * unique work name. scheduleWork cancels whatever is queued. While the setting is on, it then
 * enqueues either a ONE_OFF run timed to land on a slot 1 to 14 minutes ahead, or a 15-minute
 * periodic poll. doWork recomputes the slot from the clock and starts DailyNotificationService
 * with the slot hour when due. It reschedules after posting, or when a slot is near.
 */
package com.weather.forecast.weatherchannel.jobs.work_schedule;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.WeatherUtils;

import com.weather.forecast.weatherchannel.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DailyNotificationWork extends Worker {

    private Context context;

    public DailyNotificationWork(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    public static void cancelWork(Context context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork("DailyNotificationWork");
        } catch (Throwable ignored) {

        }
    }

    /**
     * Minutes 0 and 1 count as still in the current hour; the hour is then mapped to a slot. 11:30
     * becomes 12 and gives 12. 12:01 stays 12 and gives 12. 12:02 becomes 13 and gives 18. 18:05
     * becomes 19 and gives 8, as does any hour up to 8.
     */
    public static int getNextNotificationHour() {
        int hour = DateTime.now().getHourOfDay();
        if (DateTime.now().getMinuteOfHour() > 1) {
            hour += 1;
        }
        if (hour > 8 && hour <= 12) return 12;
        else if (hour > 12 && hour <= 18) return 18;
        else return 8;
    }

    /**
     * At 11:50, diff is 720 - 710 = 10, so a one-off runs in 10 minutes. At 11:40, diff is 20; at
     * 12:01 the time is already past the slot. Both of those get the periodic poll. Any error is
     * swallowed.
     */
    public static void scheduleWork(Context context) {
        cancelWork(context);
        try {
            if (WeatherUtils.isDailyNotificationEnabled(context)) {
                int h = DateTime.now().getHourOfDay();
                int m = DateTime.now().getMinuteOfHour();
                int nextMinutes = getNextNotificationHour() * 60;
                int diff = nextMinutes - (h * 60 + m);
                if ((h * 60 + m) <= nextMinutes && Math.abs(diff) < 15 && diff != 0) {
                    OneTimeWorkRequest scheduleRequest = new OneTimeWorkRequest.Builder(DailyNotificationWork.class).setInitialDelay(Math.abs(diff), TimeUnit.MINUTES)
                            .addTag("ONE_OFF").build();
                    WorkManager.getInstance(context).enqueueUniqueWork("DailyNotificationWork",
                            ExistingWorkPolicy.REPLACE,
                            scheduleRequest);

                } else {
                    // The first poll comes a quarter hour on: at once, a run in a slot's minute (as
                    // after posting) would find the same slot and post it again.
                    PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(DailyNotificationWork.class, 15, TimeUnit.MINUTES)
                            .setInitialDelay(15, TimeUnit.MINUTES).build();
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork("DailyNotificationWork", ExistingPeriodicWorkPolicy.REPLACE, req);
                }
            }
        } catch (Throwable ignored) {

        }

    }

    /**
     * Always returns success, so WorkManager does not retry the run. A disabled setting cancels
     * the unique work, which ends either kind of request.
     */
    @Override
    public ListenableWorker.Result doWork() {

        if (context == null) {
            context = getApplicationContext();
        }

        if (WeatherUtils.isDailyNotificationEnabled(context)) {
            int h = DateTime.now().getHourOfDay();
            int m = DateTime.now().getMinuteOfHour();
            int nextMinutes = getNextNotificationHour() * 60;
            int diff = nextMinutes - (h * 60 + m);

            // diff is 0 at the slot minute itself, e.g. 12:00, and -1 a minute late, e.g. 12:01.
            // The one-off set for a slot posts however late it runs, e.g. at 12:05, when diff is
            // already counted to the next slot. Rescheduling then falls back to the 15-minute repeat.
            if (diff == 0 || diff == -1 || getTags().contains("ONE_OFF")) {
                // The slot hour comes from the slot minutes, e.g. 720 / 60 = 12, and is passed as
                // the HOUR_OF_DAY extra.
                int hour = nextMinutes / 60;
                Intent notificationIntent = new Intent();
                notificationIntent.putExtra("HOUR_OF_DAY", hour);
                DailyNotificationService.start(context, notificationIntent);
                scheduleWork(context);
            } else if (Math.abs(diff) < 15 && (h * 60 + m) < nextMinutes) {
                //< 15
                scheduleWork(context);
            }
        } else {
            cancelWork(context);
        }

        return ListenableWorker.Result.success();
    }
}
