/*
 * Sends open_first_ds_with_correct_remote_config with isCorrect as the text true or false.
 */
package app.billing2

import app.tracking.TrackingEvent

class RemoteConfigLoadedEvent(isCorrect : Boolean) : TrackingEvent(
    "open_first_ds_with_correct_remote_config",
    mapOf("is_remote_config_loaded" to isCorrect.toString())
)
