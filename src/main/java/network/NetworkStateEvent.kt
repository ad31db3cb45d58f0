package network

import app.tracking.TrackingEvent

/**
 * Logged each time the device is seen connected to a network.
 */
object NetworkStateEvent : TrackingEvent("network_state", mapOf("connected" to "true"))
