/*
 * Builds vulcan_ads_fail from supplier, ad type, error and ad id.
 */
package app.billing2

import app.tracking.TrackingEvent

/**
 * Supplier defaults to ADMOB; errors over 100 characters keep only characters 0 to 99.
 */
class VulcanAdsFail(
    adsSupplier: AdsSupplier = AdsSupplier.ADMOB,
    adsType: AdsType,
    error: String,
    adsId: String
) : TrackingEvent(
    "vulcan_ads_fail",
    mapOf(
        "supplier" to adsSupplier.name,
        "adsType" to adsType.name,
        "error" to if (error.length > 100) error.substring(0, 100) else error,
        "adsId" to adsId
    )
)
