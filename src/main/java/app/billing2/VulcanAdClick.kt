/*
 * Sends vulcan_ad_click with the given ad type text under adsType.
 */
package app.billing2

import app.tracking.TrackingEvent

class VulcanAdClick(adsType: String) : TrackingEvent(
    "vulcan_ad_click",
    mapOf("adsType" to adsType)
)
