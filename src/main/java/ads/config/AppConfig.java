package ads.config;

import android.content.Context;

import com.obralix.ads.models.AdsId;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;

import java.util.Arrays;
import java.util.Collections;

import app.resource.ids.AdsManager;
import flags.AdsFlags;

/**
 * App-wide settings: ad unit ids and ad formats, the open-app ad interval, the region-dependent
 * texts and whether weather requests carry the app language. Single shared instance; init keeps
 * the application context for the settings read from stored values. Everything also answers before
 * init, from the defaults.
 */
public class AppConfig {
    /**
     * Google's published sample ad units stand in for the release ids. The "ADMOB_" prefix marks
     * AdMob ids for BannerAdWrapper.
     */
    private static final String BANNER_ID = "ADMOB_ca-app-pub-3940256099942544/6300978111";
    private static final String APP_OPEN_ID = "ADMOB_ca-app-pub-3940256099942544/9257395921";
    private static final String INTERSTITIAL_ID = "ADMOB_ca-app-pub-3940256099942544/1033173712";
    /**
     * 15 minutes between two open-app ads.
     */
    private static final long DEFAULT_OPA_INTERVAL = 15L * 60000L;

    private static AppConfig instance;

    private final AdsId adsIds = createAdsIds();
    /**
     * Weather texts come in the app language: requests carry it and cached data records it.
     */
    private final boolean languageEnabled = true;
    private Context context;

    /**
     * Whether one ad format is on, and the least time in milliseconds between two of its ads.
     */
    public static class AdConfig {
        public final boolean enabled;
        public final long intervalMs;

        public AdConfig(boolean enabled, long intervalMs) {
            this.enabled = enabled;
            this.intervalMs = intervalMs;
        }
    }

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private static AdsId createAdsIds() {
        AdsId ids = new AdsId();
        ids.banner_bottom = Collections.singletonList(BANNER_ID);
        ids.banner_exit_dialog = Collections.singletonList(BANNER_ID);
        ids.banner_news_dialog = Collections.singletonList(BANNER_ID);
        ids.interstitial_opa = Arrays.asList(APP_OPEN_ID, INTERSTITIAL_ID);
        return ids;
    }

    public AdsId getAdsIds() {
        return adsIds;
    }

    /**
     * Banners: on whenever the build carries ads, with no interval.
     */
    public AdConfig getAdsConfig() {
        return new AdConfig(AdsFlags.adsEnabled, 0L);
    }

    public AdConfig getInterstitialConfig() {
        return new AdConfig(AdsFlags.adsEnabled, getOpaShowInterval());
    }

    public AdConfig getOpenAdConfig() {
        return new AdConfig(AdsFlags.adsEnabled, getOpaShowInterval());
    }

    /**
     * The first open-app id; the "ADMOB_" prefix is dropped.
     */
    public String getOpenAdUnitId() {
        return adsIds.interstitial_opa.get(0).replace("ADMOB_", "");
    }

    /**
     * The second open-app id, tried when the first one has no ad.
     */
    public String getOpenAdBackupUnitId() {
        return adsIds.interstitial_opa.get(1).replace("ADMOB_", "");
    }

    /**
     * Least time between two open-app ads, in milliseconds. In test mode the debug value from
     * AdDebugPrefs is used.
     */
    public long getOpaShowInterval() {
        if (AdsFlags.testMode && context != null) {
            return AdDebugPrefs.getInterstitialFreqCap(context);
        }
        return DEFAULT_OPA_INTERVAL;
    }

    /**
     * True when the stored country code is the United States'.
     */
    public boolean isUsRegion() {
        return context != null && "US".equalsIgnoreCase(PreferenceHelper.getCountryCode(context));
    }

    public boolean isPremium() {
        return AdsManager.getInstance().isPremiumUser();
    }

    /**
     * The pro version is offered in the free build to users who are not premium.
     */
    public boolean isProPromotionEnabled() {
        return !AdsFlags.proVersion && !isPremium();
    }

    public boolean isLanguageEnabled() {
        return languageEnabled;
    }
}
