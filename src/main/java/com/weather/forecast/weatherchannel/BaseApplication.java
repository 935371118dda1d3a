/*
 * Application subclass that starts the app-wide services when the process starts: settings, job
 * scheduling, ad consent, widgets, the optional ongoing notification and lock-screen listener, and
 * ad setup. It keeps a static pointer to the live instance, which a local broadcast can reset, and
 * a static foreground flag that other code sets. It also creates a Volley request queue on first
 * use and shares it. Ad setup runs in two steps: flags are set on the calling thread, then a
 * worker thread copies ids and configs from AppConfig.
 */
package com.weather.forecast.weatherchannel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.blankj.utilcode.util.Utils;
import com.evernote.android.job.JobManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.receiver.LockScreenReceiver;
import com.weather.forecast.weatherchannel.service.CheckScreenStateService;
import com.weather.forecast.weatherchannel.service.WidgetService;

import androidx.multidex.MultiDexApplication;

import app.widget.WidgetHelper;

import consent.AdConsent;

import app.resource.ids.AdsManager;

import app.core.WeatherUtils;
import app.core.LanguageUtils;
import app.core.NotificationScheduler;

import ads.config.AppConfig;

import flags.AdsFlags;

import jobs.AppJobCreator;

public class BaseApplication extends MultiDexApplication {

    /**
     * Used as the fallback tag in addToRequestQueue, so its value is the simple class name
     * "BaseApplication".
     */
    public static final String TAG = BaseApplication.class.getSimpleName();
    public static boolean appReady = false;

    private static BaseApplication instance;
    /**
     * Changed only through markForeground and markBackground; no lifecycle callback in this class
     * updates it.
     */
    private static boolean foreground = false;

    private RequestQueue requestQueue;

    /**
     * When a local ACTION_REFRESH_APPLICATION_INSTANCE broadcast arrives, this points the static
     * instance back at this object. onCreate registers it through registerRefreshReceiver.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setInstance(BaseApplication.this);
        }
    };

    static void setInstance(BaseApplication app) {
        BaseApplication.instance = app;
    }

    public static void markBackground() {
        foreground = false;
    }

    public static void markForeground() {
        foreground = true;
    }

    // Resources are missing while the app is being replaced; kill the process in that case.
    private boolean checkAppReplacing() {
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            // The true result makes onCreate return before any further setup while the process is
            // being killed.
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the replacing check so that getInstance returns this object instead of
        // constructing a new one.
        BaseApplication.setInstance(this);
        DebugLog.DEBUG = AdsFlags.DEBUG;

        if (checkAppReplacing()) return;

        WeatherUtils.initSettings(this);

        // If job creator registration fails, the error is logged and startup continues without
        // background jobs.
        try {
            JobManager.create(this).addJobCreator(new AppJobCreator());
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        Utils.init(this);
        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_DEFAULT);

        registerRefreshReceiver();

        AdConsent.init(this);
        AdConsent.updateNewsState(this);

        WidgetHelper.init(this);
        WidgetHelper.scheduleUpdate(this);

        // The ongoing notification is scheduled only when the user setting allows it.
        if (WeatherUtils.isOngoingNotificationEnabled(this)) {
            NotificationScheduler.startOngoingNotificationIfEnabled(this);
        }

        // The screen-state listener is registered only when the lock-screen preference is on.
        if (PreferenceHelper.isLockScreenEnable((this))) {
            registerScreenReceiver(this);
        }

        // initSdks starts a thread that reads ids and configs from AppConfig, so AppConfig.init
        // comes first.
        AppConfig.getInstance().init(this);
        BaseApplication.initSdks(this);

        WidgetService.start(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * Returns the instance set in onCreate or by the refresh receiver. If neither has run yet, it
     * builds a plain new BaseApplication with its constructor. The method is synchronized, so
     * concurrent first calls create at most one.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * A null app does nothing. Otherwise the ad manager is marked non-premium with ads enabled,
     * and its debug and test modes follow AdsFlags.DEBUG.
     */
    public static void initSdks(Application app) {
        if (app != null) {
            AdsManager.getInstance().init(app)
                    .setPremium(false)
                    .setAdsDisabled(false).setDebugMode(AdsFlags.DEBUG).setTestMode(AdsFlags.DEBUG);
            // The ids and configs are loaded off the calling thread, so they may arrive after
            // onCreate has returned.
            new Thread(BaseApplication::configureSdk).start();
        }
    }

    public static boolean isForeground() {
        return foreground;
    }

    private static void configureSdk() {
        // Copies four values from AppConfig (ids, general config, interstitial config, open-ad
        // config) into the ad manager through its chained setters.
        AdsManager.getInstance().setAdsIds(AppConfig.getInstance().getAdsIds())
                .setAdsConfig(AppConfig.getInstance().getAdsConfig())
                .setInterstitialConfig(AppConfig.getInstance().getInterstitialConfig())
                .setOpenAdConfig(AppConfig.getInstance().getOpenAdConfig());
    }

    public static void sendRefreshBroadcast(Context context) {
        try {
            // The action string must match the filter in registerRefreshReceiver, or the receiver
            // never fires.
            Intent intent = new Intent("ACTION_REFRESH_APPLICATION_INSTANCE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void registerRefreshReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter("ACTION_REFRESH_APPLICATION_INSTANCE");
            // LocalBroadcastManager delivers only broadcasts sent inside this process, such as the
            // one from sendRefreshBroadcast.
            LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static void registerScreenReceiver(Context context) {
        try {
            // Below Android O this starts CheckScreenStateService. From O onward it registers a
            // receiver at runtime on the application context for screen on, screen off and user
            // present. Each call registers a new LockScreenReceiver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                CheckScreenStateService.start(context);
            }else {
                try {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                    LockScreenReceiver receiver = new LockScreenReceiver();
                    context.getApplicationContext().registerReceiver(receiver, intentFilter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG. For example, addToRequestQueue(req, "") tags the
        // request "BaseApplication".
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        // The queue is built from the application context on first use and reused after that.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language after any configuration change, since the change can reset
        // the locale.
        LanguageUtils.applySavedLanguage(this);
    }
}
