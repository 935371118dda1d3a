package flags;

/**
 * Build switches for ads and for the app's variants.
 */
public final class AdsFlags {
    /**
     * Debug build: verbose logs, and ads in test mode.
     */
    public static boolean DEBUG = false;
    /**
     * Test ads and the consent debug geography are used.
     */
    public static boolean testMode = DEBUG;
    /**
     * This build carries ads.
     */
    public static boolean adsEnabled = true;
    /**
     * The lite build: unit toggle in the toolbar, no lock row.
     */
    public static boolean liteVersion = false;
    /**
     * The paid build, which is never offered the pro version.
     */
    public static boolean proVersion = false;
    /**
     * The daily list keeps a bottom banner.
     */
    public static boolean showBannerBottom = true;
    /**
     * The open-app ad ignores its interval.
     */
    public static boolean alwaysShowAds = false;

    private AdsFlags() {
    }
}
