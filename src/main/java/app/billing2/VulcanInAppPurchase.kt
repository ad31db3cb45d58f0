/*
 * Builds vulcan_in_app_purchase from page, ds, item and purchase details, all given as text.
 */
package app.billing2

import app.tracking.TrackingEvent

/**
 * extraInfo is added last, so a clashing key such as item_name takes the extraInfo value; as a
 * data class, equality compares all eight fields.
 */
data class VulcanInAppPurchase(
    val pageName: String,
    val dsName: String,
    val itemName: String,
    val dsCondition: String,
    val extraInfo: Map<String, String>,
    val itemPurchase: String,
    val paymentState: String,
    val purchaseType: String
) :
    TrackingEvent(
        "vulcan_in_app_purchase",
        mapOf(
            "page_name" to pageName,
            "ds_name" to dsName,
            "item_name" to itemName,
            "ds_condition" to dsCondition,
            "item_purchase" to itemPurchase,
            "payment_state" to paymentState,
            "purchase_type" to purchaseType
        ) + extraInfo
    )
