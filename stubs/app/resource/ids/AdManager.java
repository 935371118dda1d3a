/*
 * Stand-in for app.resource.ids.AdManager of the app's ad library: hands out the app's ad
 * placements (bottom banner, weather-news banner, exit-dialog ad, open-app ad) built from the ids
 * AdsManager holds. The placements are the app's own BannerAdWrapper and the InterstitialAdHelper
 * stand-in, so they run their normal flows and end without an ad.
 */
package app.resource.ids;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import adformat.InterstitialAdHelper;
import app.ads.banner.BannerAdWrapper;

public class AdManager {
    private static AdManager instance;

    /** The exit-dialog ad, built on first use. */
    public BannerAdWrapper nativeAd;
    private BannerAdWrapper bottomBanner;
    private Context context;
    private String openAdUnitId;
    private String openAdBackupUnitId;
    private boolean openAdEnabled = true;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdManager init(Application application) {
        context = application.getApplicationContext();
        return this;
    }

    public AdManager setOpenAdUnitId(String unitId) {
        openAdUnitId = unitId;
        return this;
    }

    public AdManager setOpenAdBackupUnitId(String unitId) {
        openAdBackupUnitId = unitId;
        return this;
    }

    public void setOpenAdEnabled(boolean enabled) {
        openAdEnabled = enabled;
    }

    /**
     * Null while the open-app ad is turned off or has no unit id.
     */
    public InterstitialAdHelper createOpenAppAd(Activity activity, InterstitialAdHelper.InterstitialListener listener) {
        if (!openAdEnabled || TextUtils.isEmpty(openAdUnitId)) {
            return null;
        }
        return new InterstitialAdHelper(activity, listener, openAdUnitId, openAdBackupUnitId);
    }

    /**
     * One bottom banner serves every screen; it moves into the container given last.
     */
    public void showBanner(ViewGroup container) {
        if (container == null) {
            return;
        }
        if (bottomBanner == null) {
            bottomBanner = new BannerAdWrapper(container.getContext().getApplicationContext(),
                    ids(AdsManager.getInstance().getAdsIds().banner_bottom));
        }
        bottomBanner.loadAd(container);
    }

    /**
     * A medium banner for the weather-news dialog; the caller loads and keeps it.
     */
    public BannerAdWrapper getBannerAd(Context context) {
        return new BannerAdWrapper(context.getApplicationContext(),
                ids(AdsManager.getInstance().getAdsIds().banner_news_dialog));
    }

    /**
     * Null until init has given a context.
     */
    public BannerAdWrapper getExitNativeAd() {
        if (nativeAd == null && context != null) {
            nativeAd = new BannerAdWrapper(context, ids(AdsManager.getInstance().getAdsIds().banner_exit_dialog));
        }
        return nativeAd;
    }

    /**
     * Drops every placement; the next screen builds new ones.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.onDestroy();
            nativeAd = null;
        }
        if (bottomBanner != null) {
            bottomBanner.onDestroy();
            bottomBanner = null;
        }
        openAdEnabled = true;
    }

    private static List<String> ids(List<String> list) {
        return list != null ? list : Collections.<String>emptyList();
    }
}
