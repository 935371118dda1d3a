/*
 * Starts and stops the ongoing notification and schedules the daily notifications. Stopping
 * cancels notification id 111, stops the service if it is running, and then cancels the keep-alive
 * work on a new thread. Starting does the reverse, but only when WeatherUtils reports the ongoing
 * notification as enabled. Rescheduling always cancels first, using the same three tags, so
 * repeated calls replace work rather than add more.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.jobs.work_schedule.DailyNotificationWork;
import com.weather.forecast.weatherchannel.jobs.work_schedule.OngoingNotificationWork;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;
import jobs.DailyJobScheduler;
import jobs.NotificationJobs;

/**
 * From Android 12 daily notifications use DailyNotificationWork, and the ongoing notification's
 * keep-alive OngoingNotificationWork. Earlier versions use JobManager jobs named by tag.
 */
public class NotificationScheduler {

    public static void cancelDailyNotifications(Context context) {
        try {
            // Any Throwable is swallowed, errors included, so a failure in either scheduler leaves
            // nothing cancelled and nothing reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                DailyNotificationWork.cancelWork(context);
            } else {
                JobManager jobManager = JobManager.instance();
                jobManager.cancelAllForTag("DailyNotificationJob_1");
                jobManager.cancelAllForTag("DailyNotificationJob_2");
                jobManager.cancelAllForTag("DailyNotificationJob_3");
            }

        } catch (Throwable e) {
            // ignored
        }
    }

    public static void stopOngoingNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(111);

        // The stop request is sent only when the service is found running.
        if (UtilsLib.isServiceRunning(context, OngoingNotificationService.class)) {
            OngoingNotificationService.stop(context);
        }

        // Job cancellation runs on a new thread, so the caller does not wait for it.
        new Thread(() -> stopJobs(context)).start();
    }

    public static void rescheduleDailyNotifications(Context context) {
        cancelDailyNotifications(context);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                DailyNotificationWork.scheduleWork(context);
            } else {
                // Each tag is paired with the value passed to DailyJobScheduler; these tags must
                // match the ones cancelled in cancelDailyNotifications for a reschedule to replace
                // the old jobs.
                DailyJobScheduler.scheduleDaily("DailyNotificationJob_1", 8);
                DailyJobScheduler.scheduleDaily("DailyNotificationJob_2", 12);
                DailyJobScheduler.scheduleDaily("DailyNotificationJob_3", 18);
            }
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Like the daily notification, the keep-alive runs on WorkManager from Android 12 and on
     * android-job before.
     */
    private static void stopJobs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            OngoingNotificationWork.cancelWork(context);
        } else {
            NotificationJobs.cancelAll();
        }
    }


    private static void startJobs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            OngoingNotificationWork.scheduleWork(context);
        } else {
            NotificationJobs.scheduleAll(context);
        }
    }


    public static void startOngoingNotificationIfEnabled(Context context) {

        if (WeatherUtils.isOngoingNotificationEnabled(context)) {

            OngoingNotificationService.start(context);

            // Scheduling also runs on a new thread, after the service start has been requested.
            new Thread(() -> startJobs(context)).start();

        }
    }

}
