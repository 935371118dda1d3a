/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest: one ad request,
 * made with its Builder, and the SDK's error codes.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The request went out, but no ad came back. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
