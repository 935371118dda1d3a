package app.state;

import android.content.Context;
import android.content.Intent;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.error.ErrorListener;
import app.lifecycle.LifecycleCallbacks;
import app.progress.ProgressListener;
import app.refresh.RefreshListener;
import app.theme.ThemeListener;

/**
 * State shared across the app: the registries through which a settings change reaches every open
 * screen, the detail-list mode and a few flags.
 */
public class AppState {

    /** Values of displayMode, compared by WeatherDetailAdapter. */
    public static final String HOURLY = "HOURLY";
    public static final String DAILY = "DAILY";

    /** Which list WeatherDetailAdapter shows: HOURLY or DAILY. */
    public static String displayMode;
    /** Counts detail-list screens created since start. */
    public static int openedScreenCount;
    public static String currentKey = "";
    public static boolean lockScreenActive;
    /** Exit-ad configuration handed to ExitAdHelper.show. */
    public static String exitConfig;

    public static final Registry<LifecycleCallbacks> temperatureUnitEvents = new Registry<>(LifecycleCallbacks::onTemperatureUnitChanged);
    public static final Registry<ErrorListener> windSpeedEvents = new Registry<>(ErrorListener::onWindSpeedUnitChanged);
    public static final Registry<RefreshListener> pressureEvents = new Registry<>(RefreshListener::onPressureUnitChanged);
    public static final Registry<ThemeListener> precipitationEvents = new Registry<>(ThemeListener::onPrecipitationUnitChanged);
    public static final FormatEvents formatEvents = new FormatEvents();

    /**
     * Opens the system share sheet with a link to this app's store page. The chooser gets
     * FLAG_ACTIVITY_NEW_TASK because callers may pass the application context.
     */
    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Keeps the latest more-apps list (JSON) the server sent.
     */
    public static void saveMoreApps(Context context, String json) {
        SharedPreference.setString(context, "MORE_APPS", json);
    }

    /**
     * Listeners of one kind. A listener may add or remove itself while being notified.
     */
    public static class Registry<T> {

        interface Event<T> {
            void send(T listener);
        }

        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final Event<T> event;

        Registry(Event<T> event) {
            this.event = event;
        }

        public void addListener(T listener) {
            listeners.add(listener);
        }

        public void removeListener(T listener) {
            listeners.remove(listener);
        }

        public void notifyListeners() {
            send(event);
        }

        void send(Event<T> event) {
            for (T listener : listeners) {
                event.send(listener);
            }
        }
    }

    /**
     * Time and date format changes, and the minute tick that MainActivity receives.
     */
    public static class FormatEvents extends Registry<ProgressListener> {

        FormatEvents() {
            super(ProgressListener::onTimeFormatChanged);
        }

        public void notifyTimeFormatChanged() {
            notifyListeners();
        }

        public void notifyDateFormatChanged() {
            send(ProgressListener::onDateFormatChanged);
        }

        public void notifyTimeTick() {
            send(ProgressListener::updateTime);
        }
    }
}
