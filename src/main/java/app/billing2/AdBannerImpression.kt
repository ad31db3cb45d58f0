/*
 * Builds the ad_banner_impr tracking event; an extraInfo page_name entry replaces pageName.
 */
package app.billing2

import app.tracking.TrackingEvent

data class AdBannerImpression(
    val pageName: String,
    val extraInfo: Map<String, String>
) : TrackingEvent(
    "ad_banner_impr",
    (mapOf("page_name" to pageName) + extraInfo)
)
