/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.MobileAds: takes the
 * process-wide request configuration. No ad is requested here, so it is only logged.
 */
package com.google.android.gms.ads;

import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.d("MobileAds", "Test devices: " + configuration.getTestDeviceIds());
    }
}
