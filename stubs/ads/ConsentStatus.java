/*
 * Stand-in for ads.ConsentStatus of the app's ad/consent library: the steps of the consent flow
 * the main screen tracks.
 */
package ads;

public enum ConsentStatus {
    NONE,
    REQUESTING,
    SHOWING,
    UPDATED,
    GATHERED,
    TIMEOUT
}
