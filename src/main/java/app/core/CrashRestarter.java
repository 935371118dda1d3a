/*
 * Handles uncaught exceptions by logging a crash report, then relaunching the app through an alarm
 * that opens SettingActivity before the process exits. A count stored in shared preferences under
 * AUTO_RESTART limits the relaunches. Each scheduled restart raises the count. Once the count
 * reaches three, restartApp resets it to zero and exits without scheduling anything.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.utility.others.UnCaughtException;
import com.weather.forecast.weatherchannel.activities.SettingActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashRestarter implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public CrashRestarter(Context context) {
        this.context = context;
    }

    private void exitApp() {
        ActivityUtils.finishAllActivities();
        System.exit(1);
    }

    private void incrementRestartCount() {
        int restartCount = SharedPreference.getInt(context, "AUTO_RESTART", 0);
        SharedPreference.setInt(context, "AUTO_RESTART", (restartCount + 1));
    }

    private boolean canRestart() {
        int restartCount = SharedPreference.getInt(context, "AUTO_RESTART", 0);
        // Counts 0, 1 and 2 allow a restart; at 3 restartApp resets the count and exits instead.
        return (restartCount < 3);
    }

    public void restartApp() {
        if (!canRestart()) {
            // Resetting to 0 lets a later crash schedule restarts again.
            SharedPreference.setInt(context, "AUTO_RESTART", 0);
            exitApp();
            return;
        }

        // The count rises before the alarm lookup, so it also goes up when no AlarmManager is
        // available.
        incrementRestartCount();
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Together with NEW_TASK, this starts SettingActivity in a fresh task and clears the
        // activities that were open.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent restartIntent = PendingIntent.getActivity(context, 113, intent, WeatherUtils.getPendingIntentFlags());
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Returning here skips exitApp; uncaughtException still exits the process afterwards.
        if (alarm == null) {
            return;
        }
        // RTC one millisecond ahead fires as soon as possible after the process dies; RTC does not
        // wake a sleeping device.
        alarm.set(AlarmManager.RTC, (System.currentTimeMillis() + 1), restartIntent);
        exitApp();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Report building sits inside its own catch, so a failure while collecting device info or
        // the stack trace still reaches restartApp.
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
            StringBuilder errorReport = new StringBuilder();
            errorReport.append("Error Report collected on : ").append(new Date()).append('\n').append('\n');
            errorReport.append("Information :").append('\n');
            errorReport.append(UtilsLib.getInfoDevices(context)).append('\n');
            errorReport.append('\n');
            errorReport.append("Stack:").append('\n');
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            errorReport.append(result);
            printWriter.close();
            errorReport.append('\n');
            errorReport.append("**** End of current Report ***");
            Log.e(UnCaughtException.class.getName(), ":\n" + errorReport);
        } catch (Throwable ex) {
            Log.e(UnCaughtException.class.getName(), "Error while recordErrorLog: ", ex);
        }
        // restartApp usually exits on its own; the following exit and kill cover the paths where
        // it returns.
        restartApp();
        System.exit(1);
        Process.killProcess(Process.myPid());
    }
}
