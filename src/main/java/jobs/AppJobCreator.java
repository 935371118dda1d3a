package jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Gives android-job the job for each tag the app schedules: the three daily notification jobs
 * (tags "DailyNotificationJob_1..3") and the ongoing notification's keep-alive.
 */
public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        if (tag.startsWith(DailyJobScheduler.TAG_PREFIX)) {
            return new DailyJobScheduler();
        }
        if (NotificationJobs.TAG.equals(tag)) {
            return new NotificationJobs();
        }
        return null;
    }
}
