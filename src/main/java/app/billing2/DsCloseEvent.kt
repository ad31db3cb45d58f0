/*
 * Builds a ds_close tracking event; extraInfo is appended, and an extraInfo ds_condition entry
 * replaces dsCondition.
 */
package app.billing2

import app.tracking.TrackingEvent

data class DsCloseEvent(val dsCondition: String, val extraInfo: Map<String, String>) :
    TrackingEvent(
        "ds_close",
        (mapOf("ds_condition" to dsCondition) + extraInfo)
    )
