/*
 * Builds a ds_item_click tracking event from item name and condition, then adds extraInfo, whose
 * entries replace item_name or ds_condition if the keys match.
 */
package app.billing2

import app.tracking.TrackingEvent

data class DsItemClickEvent(
    val itemName: String,
    val dsCondition: String,
    val extraInfo: Map<String, String>
) :
    TrackingEvent(
        "ds_item_click",
        mapOf(
            "item_name" to itemName,
            "ds_condition" to dsCondition
        ) + extraInfo
    )
