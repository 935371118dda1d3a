/*
 * Banner ad callbacks with empty default bodies, so subclasses override only the events they need.
 */
package app.ads.banner;

public abstract class BannerAdListener {
    public void onAdHidden() {
    }

    public void onAdRefresh() {
    }

    public void onAdFailed(int errCode) {
    }

    public void onAdShown() {
    }

    public void onAdEvent() {
    }
}
