/*
 * Builds the ad_inter_impr tracking event from adsCondition; an extraInfo ads_condition entry
 * replaces it.
 */
package app.billing2

import app.tracking.TrackingEvent

data class AdInterstitialImpression(
    val adsCondition: String,
    val extraInfo: Map<String, String>
) : TrackingEvent(
    "ad_inter_impr",
    (mapOf("ads_condition" to adsCondition) + extraInfo)
)
