/*
 * Builds the vulcan_verify_purchase_fail event; its error parameter holds isGoogle, which defaults
 * to false.
 */
package app.billing2

import app.tracking.TrackingEvent

class VerifyPurchaseFailEvent(type: VerifyMethod, isGoogle: Boolean = false) : TrackingEvent(
    "vulcan_verify_purchase_fail", mapOf("type" to type.name, "error" to isGoogle.toString())
) {

}
