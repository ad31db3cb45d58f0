/*
 * Builds a ds_imp event; extraInfo is added last, so its keys win on a clash.
 */
package app.billing2

import app.tracking.TrackingEvent

data class DsImpEvent(val dsCondition: String, val extraInfo: Map<String, String>) : TrackingEvent(
    "ds_imp",
    (mapOf("ds_condition" to dsCondition) + extraInfo)
)
