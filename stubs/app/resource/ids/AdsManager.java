/*
 * Stand-in for app.resource.ids.AdsManager of the app's ad library: holds the ad switches, ids and
 * configs the app hands it, and answers whether ads may be requested or shown. It tells ad ids that
 * failed a moment ago from the others. Premium is only what the app sets (it passes false); no
 * purchase is looked up.
 */
package app.resource.ids;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.obralix.ads.models.AdsId;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ads.config.AppConfig;

public class AdsManager {
    private static final String TAG = "AdsManager";
    /** How long an id that failed to load is skipped: 1 minute. */
    private static final long FAILED_ID_PAUSE_MS = 60_000L;

    private static AdsManager instance;

    private final Map<String, Long> failedIds = new ConcurrentHashMap<>();
    private volatile Context context;
    private volatile boolean premium;
    private volatile boolean adsDisabled;
    private volatile boolean debugMode;
    private volatile boolean testMode;
    private volatile AdsId adsIds;
    private volatile AppConfig.AdConfig adsConfig;
    private volatile AppConfig.AdConfig interstitialConfig;
    private volatile AppConfig.AdConfig openAdConfig;

    private AdsManager() {
    }

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public AdsManager init(Application application) {
        context = application.getApplicationContext();
        return this;
    }

    public AdsManager setPremium(boolean premium) {
        this.premium = premium;
        return this;
    }

    public AdsManager setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
        return this;
    }

    public AdsManager setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public AdsManager setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public AdsManager setAdsIds(AdsId adsIds) {
        this.adsIds = adsIds;
        return this;
    }

    public AdsManager setAdsConfig(AppConfig.AdConfig config) {
        this.adsConfig = config;
        return this;
    }

    public AdsManager setInterstitialConfig(AppConfig.AdConfig config) {
        this.interstitialConfig = config;
        return this;
    }

    public AdsManager setOpenAdConfig(AppConfig.AdConfig config) {
        this.openAdConfig = config;
        return this;
    }

    /**
     * The ids set by the app, or the configured ones while none have been set yet.
     */
    public AdsId getAdsIds() {
        AdsId ids = adsIds;
        return ids != null ? ids : AppConfig.getInstance().getAdsIds();
    }

    public boolean isPremiumUser() {
        return premium;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isAdsEnabled() {
        AppConfig.AdConfig config = adsConfig;
        return !premium && !adsDisabled && (config == null || config.enabled);
    }

    /**
     * Ads may be requested once consent allows it.
     */
    public boolean canRequestAds() {
        Context ctx = context;
        return ctx != null && ConsentForm.getInstance(ctx).canRequestAds();
    }

    /**
     * The open-app ad needs ads on, consent, its format switched on and enough time since the last
     * one was shown (PreferenceHelper.canShowAdsOPA).
     */
    public boolean canShowOpenAd() {
        AppConfig.AdConfig config = openAdConfig;
        return isAdsEnabled() && canRequestAds() && (config == null || config.enabled)
                && PreferenceHelper.canShowAdsOPA(context);
    }

    /**
     * False for an id that failed to load within the last minute.
     */
    public boolean isIdAvailable(String id) {
        Long failedAt = failedIds.get(String.valueOf(id));
        return failedAt == null || SystemClock.elapsedRealtime() - failedAt >= FAILED_ID_PAUSE_MS;
    }

    public void markFailed(String id) {
        failedIds.put(String.valueOf(id), SystemClock.elapsedRealtime());
        if (debugMode) {
            Log.d(TAG, "Failed: " + id);
        }
    }

    public void markLoaded(String id) {
        failedIds.remove(String.valueOf(id));
        if (debugMode) {
            Log.d(TAG, "Loaded: " + id);
        }
    }
}
