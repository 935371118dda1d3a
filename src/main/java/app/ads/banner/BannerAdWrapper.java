/*
 * Loads an AdMob banner into a caller's container, trying ids from an ordered list until one
 * loads. attachAndLoad and loadIfAvailable run the medium-banner path, and loadAd and refresh run
 * the normal path, which also sizes the container to the ad. Both paths share one adView, the
 * container and the loading flag, which blocks a second load while one is in flight. A failure
 * moves to the next id after 1.5 s and, once the list is used up, notifies listeners. A click
 * hides the ad and reloads it after 1 s, and onDestroy cancels every pending post.
 */
package app.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.ads.factory.AdFactory;
import app.resource.ids.AdsManager;
import app.utils.AdViewUtils;
import app.utils.Analytics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BannerAdWrapper {

    private final Handler handler;
    private final Context context;
    private final String logTag = "[AdViewWrapper] " + this.hashCode() + " -- ";
    private final List<String> adsIds = new ArrayList<>();
    /**
     * Keyed by the listener's hashCode string, so adding the same listener twice keeps one entry,
     * and two listeners with equal hash codes replace each other.
     */
    private final HashMap<String, BannerAdListener> listeners = new HashMap<>();
    /**
     * Fallbacks run in the current attempt. Compared with adsCount - 1 to decide whether another
     * id is left, and reset to 0 on success or when the list is used up.
     */
    private int currentIndex = 0;
    private int adHeight = 0;
    /**
     * Index into adsIds of the id to load next; selectAdsId wraps it to 0 once it passes the end.
     */
    private int failCount = 0;
    private int adsCount;
    private String adsId;
    private ViewGroup container;
    private AdView adView;
    private boolean isFanAd;
    /**
     * Set when a request starts and cleared on load, final failure, reset or destroy. While it is
     * set, load calls return at once.
     */
    private boolean loading;
    private boolean adLoaded;
    private boolean destroyed;

    /**
     * Copies the ids into its own list, so later changes to the caller's list have no effect. A
     * null list makes addAll throw NullPointerException.
     */
    public BannerAdWrapper(Context context, List<String> list) {
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        adsIds.addAll(list);
        adsCount = adsIds.size();
    }

    /**
     * Runs from the delayed post after a click. The medium path calls loadAdMobMedium directly and
     * skips selectAdsId, so it requests the same id again.
     */
    private void retryLoad(boolean isMediumBanner) {
        if (loading) {
            return;
        }
        // Destroyed and dropped so the load below builds a fresh view instead of re-attaching the
        // old one.
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        if (isMediumBanner) {
            loadAdMobMedium();
        } else {
            loadAd(container);
        }
    }

    /**
     * Runs 1.5 s after a failure, with failCount already advanced, so the selectAdsId inside the
     * next load picks the following id. loading is cleared first because both load paths return
     * early while it is set.
     */
    private void loadNextAd(boolean isMediumBanner) {
        loading = false;
        if (isMediumBanner) {
            attachAndLoad(container);
        } else {
            loadAd(container);
        }
    }

    /**
     * Iterates a HashMap, so listeners are called in no fixed order; the other notify methods do
     * the same.
     */
    private void notifyAdHidden() {
        if (listeners.isEmpty()) {
            return;
        }
        for (BannerAdListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdHidden();
            }
        }
    }

    private void notifyAdFailed(int errorCode) {
        if (listeners.isEmpty()) {
            return;
        }
        for (BannerAdListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdFailed(errorCode);
            }
        }
    }

    private void notifyAdShown() {
        if (listeners.isEmpty()) {
            return;
        }
        for (BannerAdListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdShown();
            }
        }
    }

    /**
     * Clears the loaded state and collapses the container and the view's parent to 0 height. The
     * view itself is destroyed later, by retryLoad.
     */
    private void resetAndReloadLater(boolean isMediumBanner) {
        loading = false;
        adLoaded = false;
        adHeight = 0;
        AdViewUtils.setHeight(container, 0);
        if (adView != null && adView.getParent() != null) {
            ViewGroup adContainer = (ViewGroup) adView.getParent();
            adContainer.removeView(adView);
            AdViewUtils.setHeight(adContainer, adHeight);
        }
        handler.postDelayed(() -> retryLoad(isMediumBanner), 1000);
    }

    /**
     * Tears down the failed view so the next load creates a new one instead of re-attaching it.
     */
    private void handleLoadFailure(int errorCode, boolean isMediumBanner) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        // Example with three ids: when id 0 fails, both counters become 1 and id 1 loads after 1.5
        // s. When id 2 fails, currentIndex is 2, which equals adsCount - 1, so the counters reset,
        // the container collapses and listeners get the error code.
        if (currentIndex < adsCount - 1) {
            currentIndex++;
            failCount++;
            handler.postDelayed(() -> {
                loadNextAd(isMediumBanner);
            }, 1500);
        } else {
            currentIndex = 0;
            failCount = 0;
            loading = false;
            AdViewUtils.setHeight(container, 0);
            notifyAdFailed(errorCode);
        }
    }

    /**
     * Replaces the stored container only when none is stored yet or a non-null one is passed. So
     * refresh, which passes null, keeps the current container.
     */
    private void setContainer(ViewGroup container) {
        if (this.container == null || container != null) {
            this.container = container;
            AdViewUtils.prepareContainer(container);
        }
    }

    /**
     * Picks adsIds[failCount], wrapping to 0 when failCount has run past the end, for example
     * after setAdsIds shortened the list. A switch between a FAN_ id and any other id drops the
     * existing view. On an empty list it logs and leaves adsId unchanged.
     */
    private void selectAdsId() {
        if (UtilsLib.isEmptyList(adsIds)) {
            Analytics.logError("mAdsIds is EMPTY");
            return;
        }
        if (failCount >= adsIds.size()) {
            failCount = 0;
        }
        adsId = adsIds.get(failCount);
        boolean isFansId = adsId.startsWith("FAN_");

        if (isFanAd != isFansId) {
            removeAdView();
        }
        isFanAd = isFansId;
    }

    /**
     * Tells listeners the ad is hidden and detaches the view with a zero-height parent, but keeps
     * adView so that retryLoad can destroy it.
     */
    private void destroyView() {
        notifyAdHidden();
        if (adView != null && adView.getParent() != null) {
            ViewGroup adContainer = (ViewGroup) adView.getParent();
            adContainer.removeView(adView);
            AdViewUtils.setHeight(adContainer, 0);
        }
    }

    /**
     * An id that AdsManager reports as unavailable goes straight to failure with -101. An existing
     * view is only re-attached, and onAdShown fires only if that view had loaded; no new request
     * is made.
     */
    private void loadAdMobMedium() {
        if (context == null) {
            return;
        }
        if (!AdsManager.getInstance().isIdAvailable(adsId)) {
            Analytics.logError(logTag + "\nRETURN because this id just failed to load\nid: " + adsId);
            handleLoadFailure(-101, true);
            return;
        }
        if (adView != null && container != null) {
            AdViewUtils.addAdView(container, adView);
            if (isAdLoaded()) {
                notifyAdShown();
            }
            return;
        }
        adLoaded = false;

        AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                int errorCode = loadAdError.getCode();
                String errorMessage = loadAdError.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "\nErrorMessage: " + errorMessage;
                }
                String logMsg = "\n[Admob - MediumBanner] onAdFailedToLoad - Code: "
                        + errorCode
                        + errorMessage
                        + "\nid: "
                        + (adView != null ? adView.getAdUnitId() : "");
                Analytics.logError(logMsg);
                AdsManager.getInstance().markFailed(adsId);
                handleLoadFailure(errorCode, true);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Analytics.logDebug("onAdLoaded - AdsId: " + adsId);
                // Success ends the fallback run. failCount is left alone, so later loads keep
                // picking the id that worked.
                currentIndex = 0;
                adLoaded = true;
                loading = false;
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
                AdsManager.getInstance().markLoaded(adsId);
                notifyAdShown();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                destroyView();
                resetAndReloadLater(true);
            }
        };

        // Strips every ADMOB_ occurrence to get the ad unit id; in test mode a fixed test unit id
        // replaces it.
        String adID = adsId.replaceAll("ADMOB_", "");
        if (AdsManager.getInstance().isTestMode()) {
            adID = "ca-app-pub-3940256099942544/6300978111";
        }
        // Set before the view is created, so any load call made before a callback arrives returns
        // early.
        loading = true;
        adView = AdFactory.createMediumBanner(context.getApplicationContext(), adID, listener);
        AdViewUtils.addAdView(container, adView);
    }

    /**
     * Same checks as the medium path, but it also sizes the container: 60 dp is reserved while
     * loading and replaced by the measured ad height once the ad loads.
     */
    private void loadAdMobNormal() {
        if (context == null) {
            return;
        }
        if (!AdsManager.getInstance().isIdAvailable(adsId)) {
            Analytics.logError(logTag + "\nRETURN because this id just failed to load\nid: " + adsId);
            handleLoadFailure(-101, false);
            return;
        }
        int defaultHeight = UtilsLib.convertDPtoPixel(context, 60);
        if (adView != null) {
            // A known height wins, a hidden view keeps adHeight even when it is 0, and otherwise
            // the 60 dp default applies. Example: adHeight 0 with a visible view gives 60 dp,
            // while an ad measured at 150 px gives 150 px.
            int targetHeight = adHeight != 0 || adView.getVisibility() == View.GONE ? adHeight : defaultHeight;
            AdViewUtils.setHeight(container, targetHeight);
            AdViewUtils.addAdView(container, adView);

            if (isAdLoaded()) {
                notifyAdShown();
            }
            return;
        }
        adLoaded = false;

        AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                int errorCode = loadAdError.getCode();
                String errorMessage = loadAdError.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "\nErrorMessage: " + errorMessage;
                }
                String logMsg = "\n[Admob - NormalBanner] onAdFailedToLoad - Code: "
                        + errorCode
                        + errorMessage
                        + "\nid: "
                        + (adView != null ? adView.getAdUnitId() : "");
                Analytics.logError(logMsg);
                AdsManager.getInstance().markFailed(adsId);
                handleLoadFailure(errorCode, false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Analytics.logDebug("onAdLoaded - AdsId: " + adsId);
                currentIndex = 0;
                adLoaded = true;
                loading = false;
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    // When the view sits in a nested parent inside the container, that parent gets
                    // the same height as the container.
                    adHeight = adView.getMeasuredHeight();
                    if (container != null && adView.getParent() != null && adView.getParent() != container) {
                        AdViewUtils.setHeight((ViewGroup) adView.getParent(), adHeight);
                    }
                    AdViewUtils.setHeight(container, adHeight);
                }
                AdsManager.getInstance().markLoaded(adsId);
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
                notifyAdShown();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // Hides the ad and schedules a fresh load of the normal kind 1 s later.
                destroyView();
                resetAndReloadLater(false);
            }
        };

        // Cleared so that a re-attach before this load finishes falls back to the 60 dp default.
        adHeight = 0;
        loading = true;

        AdViewUtils.setHeight(container, defaultHeight);
        String adID = adsId.replaceAll("ADMOB_", "");
        if (AdsManager.getInstance().isTestMode()) {
            adID = "ca-app-pub-3940256099942544/6300978111";
        }
        Analytics.logError(logTag + "\nStart load AdView id: " + adsId);
        adView = AdFactory.createBanner(context.getApplicationContext(), adID, listener);
        AdViewUtils.addAdView(container, adView);
    }

    /**
     * FAN_ ids are not requested. They go straight to the failure path with -404, which moves on
     * to the next id.
     */
    private void loadFailedMedium() {
        handleLoadFailure(-404, true);
    }

    private void loadFailedNormal() {
        handleLoadFailure(-404, false);
    }

    /**
     * Selects the id before the loading check, so the choice, and any view drop on a FAN_/AdMob
     * switch, still happens when the call is then ignored.
     */
    public void loadIfAvailable() {
        selectAdsId();

        if (!AdsManager.getInstance().isAdsEnabled() || TextUtils.isEmpty(adsId)) {
            return;
        }
        if (loading) {
            return;
        }
        if (isFanAd) {
            loadFailedMedium();
        } else {
            loadAdMobMedium();
        }
    }

    public void attachAndLoad(ViewGroup container) {
        setContainer(container);
        loadIfAvailable();
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Null is ignored. failCount is not reset, so selectAdsId wraps it if the new list is shorter.
     */
    public void setAdsIds(List<String> list) {
        if (list != null) {
            adsIds.clear();
            adsIds.addAll(list);
            adsCount = adsIds.size();
        }
    }

    public void addListener(BannerAdListener bannerAdListener) {
        if (bannerAdListener != null) {
            String listenerRef = String.valueOf(bannerAdListener.hashCode());
            listeners.put(listenerRef, bannerAdListener);
        }
    }

    /**
     * Cancels pending fallbacks and retries so none of them run after teardown. Also drops the
     * container and all listeners.
     */
    public void onDestroy() {
        removeAdView();
        handler.removeCallbacksAndMessages(null);
        loading = false;
        listeners.clear();
        container = null;
        destroyed = true;
    }

    /**
     * True once onDestroy has run.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Also called by selectAdsId on a FAN_/AdMob switch. Collapses the parent to 0 height and
     * destroys the view, so the next load builds a new one.
     */
    public void removeAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            if (adView.getParent() != null) {
                ViewGroup parent = (ViewGroup) adView.getParent();
                parent.removeView(adView);
                AdViewUtils.setHeight(parent, 0);
            }
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Null before the first load and after removeAdView or a failed load.
     */
    public View getView() {
        return adView;
    }

    public void refresh() {
        loadAd(null);
    }

    /**
     * Checks loading before selecting an id, unlike loadIfAvailable, so a call made while busy
     * changes nothing beyond the container.
     */
    public void loadAd(ViewGroup container) {
        setContainer(container);

        if (loading) {
            return;
        }
        selectAdsId();

        if (!AdsManager.getInstance().isAdsEnabled() || TextUtils.isEmpty(adsId)) {
            return;
        }
        if (isFanAd) {
            loadFailedNormal();
        } else {
            loadAdMobNormal();
        }
    }
}
