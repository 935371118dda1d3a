package jobs;

import android.content.Intent;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

import app.core.WeatherUtils;

/**
 * The daily notification below Android 12: one android-job DailyJob per tag, run every day in the
 * quarter hour after the given hour. The hour travels in the job's extras and reaches
 * DailyNotificationService as HOUR_OF_DAY.
 */
public class DailyJobScheduler extends DailyJob {

    static final String TAG_PREFIX = "DailyNotificationJob";
    private static final String EXTRA_HOUR = "HOUR_OF_DAY";

    /**
     * Replaces any job already scheduled under this tag.
     */
    public static void scheduleDaily(String tag, int hourOfDay) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(EXTRA_HOUR, hourOfDay);
        JobRequest.Builder builder = new JobRequest.Builder(tag)
                .setExtras(extras)
                .setUpdateCurrent(true);
        long start = TimeUnit.HOURS.toMillis(hourOfDay);
        DailyJob.scheduleAsync(builder, start, start + TimeUnit.MINUTES.toMillis(15));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        try {
            if (WeatherUtils.isDailyNotificationEnabled(getContext())) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_HOUR, params.getExtras().getInt(EXTRA_HOUR, 8));
                DailyNotificationService.start(getContext(), intent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return DailyJobResult.SUCCESS;
    }
}
