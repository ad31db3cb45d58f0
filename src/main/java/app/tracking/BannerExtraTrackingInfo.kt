/*
 * Carries extra string pairs for banner impressions and clicks; both are empty unless given.
 */
package app.tracking

public data class BannerExtraTrackingInfo(
    val impressionExtraTrackingInfo: Map<String, String> = emptyMap(),
    val clickExtraTrackingInfo: Map<String, String> = emptyMap()
)
