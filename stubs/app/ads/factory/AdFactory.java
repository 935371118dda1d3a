/*
 * Stand-in for app.ads.factory.AdFactory of the app's ad library: builds a banner AdView for a unit
 * id, sets its listener and starts its request.
 */
package app.ads.factory;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdFactory {

    private AdFactory() {
    }

    public static AdView createBanner(Context context, String unitId, AdListener listener) {
        return create(context, AdSize.BANNER, unitId, listener);
    }

    public static AdView createMediumBanner(Context context, String unitId, AdListener listener) {
        return create(context, AdSize.MEDIUM_RECTANGLE, unitId, listener);
    }

    private static AdView create(Context context, AdSize size, String unitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(unitId);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }
}
