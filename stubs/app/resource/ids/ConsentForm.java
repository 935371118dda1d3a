/*
 * Stand-in for app.resource.ids.ConsentForm, the app's consent wrapper over Google's User
 * Messaging Platform. Consent is not required here: gathering asks nothing and completes at once
 * without an error (delivered on the main looper, as the SDK does), no form is ever loaded or
 * shown, and from then on ads may be requested. That outcome is kept in preferences, as the SDK
 * keeps its consent state, so later starts can request ads straight away.
 */
package app.resource.ids;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.ump.FormError;
import com.utility.SharedPreference;

public class ConsentForm {
    private static final String TAG = "ConsentForm";
    private static final String KEY_CONSENT_GATHERED = "ump_consent_gathered";

    /** Debug geography: 1 = EEA, 2 = not EEA. */
    private static int debugGeography = 2;
    private static ConsentForm instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called when a shown form is closed; the error is null when it closed normally.
     */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private ConsentForm(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConsentForm getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentForm(context);
        }
        return instance;
    }

    public static void setDebugGeography(int geography) {
        debugGeography = geography;
    }

    public void gatherConsent(Activity activity, ConsentListener listener) {
        Log.d(TAG, "gatherConsent, debug geography: " + debugGeography);
        handler.post(() -> {
            SharedPreference.setBoolean(context, KEY_CONSENT_GATHERED, true);
            if (listener != null) {
                listener.onConsentGatheringComplete(null);
            }
        });
    }

    /**
     * True once consent has been gathered on this device.
     */
    public boolean canRequestAds() {
        return SharedPreference.getBoolean(context, KEY_CONSENT_GATHERED, false);
    }

    public boolean isConsentObtained() {
        return canRequestAds();
    }

    /**
     * Consent is not required, so there is no privacy-options entry to offer either.
     */
    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    /**
     * Returns true only when a form is actually shown. There is none here, so the listener is not
     * called.
     */
    public boolean showForm(Activity activity, OnConsentFormDismissedListener listener) {
        return false;
    }
}
