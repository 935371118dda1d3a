package jobs;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import app.core.WeatherUtils;

/**
 * Keeps the ongoing notification alive through android-job: every 15 minutes it restarts
 * OngoingNotificationService if the setting is on and the service is not running.
 */
public class NotificationJobs extends Job {

    static final String TAG = "OngoingNotificationJob";

    /**
     * Schedules the keep-alive while the ongoing notification is enabled, replacing an earlier one.
     */
    public static void scheduleAll(Context context) {
        try {
            if (WeatherUtils.isOngoingNotificationEnabled(context)) {
                new JobRequest.Builder(TAG)
                        .setPeriodic(JobRequest.MIN_INTERVAL)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static void cancelAll() {
        try {
            JobManager.instance().cancelAllForTag(TAG);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected Result onRunJob(Params params) {
        Context context = getContext();
        try {
            if (!WeatherUtils.isOngoingNotificationEnabled(context)) {
                // The setting was turned off, so the job removes its own schedule.
                cancelAll();
            } else if (!UtilsLib.isServiceRunning(context, OngoingNotificationService.class)) {
                OngoingNotificationService.start(context);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return Result.SUCCESS;
    }
}
