/*
 * Sends vulcan_show_ads_result with the names of ad type, status and supplier.
 */
package app.billing2

import app.tracking.TrackingEvent

/**
 * When the caller omits it, supplier is ADMOB.
 */
class VulcanShowAdsResult(
    adsType: AdsType,
    status: AdLoadState,
    supplier: AdsSupplier = AdsSupplier.ADMOB
) : TrackingEvent(
    "vulcan_show_ads_result",
    mapOf(
        "adsType" to adsType.name,
        "status" to status.name,
        "supplier" to supplier.name
    )
)
