/*
 * Sends vulcan_first_open with the fixed parameter FA_conversion set to 1.
 */
package app.billing2

import app.tracking.TrackingEvent

class VulcanFirstOpen : TrackingEvent(
    "vulcan_first_open",
    mapOf("FA_conversion" to "1")
)
