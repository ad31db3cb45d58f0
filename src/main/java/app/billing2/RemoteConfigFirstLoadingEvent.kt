/*
 * Builds the remote_config_first_loading event; isSuccess is sent as the string "true" or "false".
 */
package app.billing2

import app.tracking.TrackingEvent

class RemoteConfigFirstLoadingEvent(waitTime: String, isSuccess: Boolean) : TrackingEvent(
    "remote_config_first_loading",
    mapOf("wait_time" to waitTime, "is_success" to isSuccess.toString())
)
