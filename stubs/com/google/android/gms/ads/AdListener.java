/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdListener: the ad event
 * callbacks an app overrides. Every callback does nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
