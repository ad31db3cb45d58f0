package app.tracking

import app.common.AdType
import app.common.CallbackParams
import com.applovin.mediation.MaxAd
import com.google.android.gms.ads.AdValue

/**
 * Each tracker runs only when its singleton has been set; missing ones are skipped.
 */
fun logEvent(event: TrackingEvent) {
    AnalyticsManager.getInstance()?.trackEvent(event)
    AdjustEventTrackingManager.getInstance()?.logEvent(event)
}

fun logPaymentEvent(event: TrackingEvent, isLifeTime: Boolean) {
    AnalyticsManager.getInstance()?.trackEvent(event)
    AdjustEventTrackingManager.getInstance()?.logEventPayment(event, isLifeTime)
}


/**
 * Both the AdValue and the MaxAd paths are always called; each one ignores a null argument.
 * Passing both reports revenue twice. type is not used.
 */
fun trackAdRevenue(adValue: AdValue? = null, ad: MaxAd? = null, type: AdType) {
    AnalyticsManager.getInstance()?.let {
        it.trackAdRevenue(adValue, CallbackParams().toMap())
        it.trackMaxAdRevenue(ad, CallbackParams().toMap())
    }

    AdjustEventTrackingManager.getInstance()?.let {
        it.trackAdRevenueForMax(ad)
        it.trackAdRevenue(adValue)
    }
}

fun setAppVersion(version: String) {
    AnalyticsManager.getInstance()?.setAppVersion(version)
}

fun setUserSegment(userSegmentName: String) {
    AnalyticsManager.getInstance()?.setUserSegment(userSegmentName)
}
