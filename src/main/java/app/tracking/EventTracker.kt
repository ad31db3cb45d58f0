/*
 * Top-level functions that fan each call out to both tracking managers, skipping any that has not
 * been initialized. Callers therefore need no knowledge of which backends exist.
 */
package app.tracking

import app.billing2.AdRevenueEvent
import app.billing2.AdsType
import com.applovin.mediation.MaxAd
import com.google.android.gms.ads.AdValue

fun logEvent(event: TrackingEvent) {
    BaseEventTrackingManager.getInstance()?.logEvent(event)
    AdjustEventTrackingManager.getInstance()?.logEvent(event)
}

/**
 * The base manager receives the payment as a plain event; only Adjust receives the purchase
 * details.
 */
fun logPaymentEvent(event: TrackingEvent, isLifeTime: Boolean) {
    BaseEventTrackingManager.getInstance()?.logEvent(event)
    AdjustEventTrackingManager.getInstance()?.logEventPayment(event, isLifeTime)
}


/**
 * Callers pass whichever of adValue or ad they have, and the Adjust methods skip a null argument.
 * Each call creates a new AdRevenueEvent to supply the event name.
 */
fun trackAdRevenue(adValue: AdValue? = null, ad: MaxAd? = null, type: AdsType) {
    BaseEventTrackingManager.getInstance()?.let {
        it.analyzeCustomEventRevenue(adValue, AdRevenueEvent().eventType)
        it.analyzeCustomEventRevenueForApplovin(ad, AdRevenueEvent().eventType)
    }

    AdjustEventTrackingManager.getInstance()?.let {
        it.trackAdRevenueForMax(ad)
        it.trackAdRevenue(adValue)
    }
}

fun setAppVersion(version: String) {
    BaseEventTrackingManager.getInstance()?.setCurrentAppVersion(version)
}

fun setUserSegment(userSegmentName: String) {
    BaseEventTrackingManager.getInstance()?.setUserSegmentName(userSegmentName)
}
