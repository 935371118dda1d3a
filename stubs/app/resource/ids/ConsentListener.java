/*
 * Stand-in for app.resource.ids.ConsentListener of the app's consent wrapper (over Google's User
 * Messaging Platform): the outcomes of ConsentForm.gatherConsent.
 */
package app.resource.ids;

import com.google.android.ump.FormError;

public interface ConsentListener {
    /** Gathering took too long and was given up. */
    void onConsentTimeout();

    /** A consent form is ready to show. */
    void onConsentFormLoaded(ConsentForm form);

    /** Gathering is over; the error is null when it ended normally. */
    void onConsentGatheringComplete(FormError formError);
}
