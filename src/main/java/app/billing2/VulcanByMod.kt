/*
 * Sends vulcan_by_mod carrying the given version text under the version key.
 */
package app.billing2

import app.tracking.TrackingEvent

class VulcanByMod(version: String) : TrackingEvent(
    "vulcan_by_mod",
    mapOf("version" to version)
)
