/*
 * Keeps debug-only ad and consent settings in shared preferences, reached through one static
 * instance: an interstitial frequency cap stored under a "test_"-prefixed key, and a consent debug
 * geography code.
 */
package ads.config;

import android.content.Context;

import com.utility.SharedPreference;

public final class AdDebugPrefs {
  public static final AdDebugPrefs instance = new AdDebugPrefs();

  private final String withTestPrefix(String key) {
    // Adds the prefix, so "freq_cap_inter_opa_in_minute" is stored as
    // "test_freq_cap_inter_opa_in_minute".
    return "test_" + key;
  }

  public final void setInterstitialFreqCap(Context context, long ttlMs) {
    SharedPreference.setLong(context, withTestPrefix("freq_cap_inter_opa_in_minute"), ttlMs);
  }

  public static final long getInterstitialFreqCap(Context context) {
    // With no stored value the cap is 15 * 60000 = 900000, which is fifteen minutes counted in
    // milliseconds.
    return SharedPreference.getLong(context, instance.withTestPrefix("freq_cap_inter_opa_in_minute"), 15L * 60000L)
        .longValue();
  }

  // Only code 1 is passed through; anything else (including a missing value) maps to 2.
  public static final int getDebugGeography(Context context) {
    Integer code = SharedPreference.getInt(context, "ConsentDebugGeography", 2);
    return (code != null && code.intValue() == 1) ? 1 : 2;
  }

  public final void setDebugGeography(Context context, int code) {
    SharedPreference.setInt(context, "ConsentDebugGeography", code);
  }

  private AdDebugPrefs() {}
}
