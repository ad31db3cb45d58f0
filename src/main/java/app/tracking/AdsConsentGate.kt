/*
 * Lets ad code report finished ads and ask whether requesting ads is allowed.
 */
package app.tracking

public interface AdsConsentGate {
    fun onAdsFinished()
    fun canRequestAds(): Boolean
}
