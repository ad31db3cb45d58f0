package com.game.boy

import app.tracking.logEvent
import com.swl.gopro.base_lib.network.NoNetworkActivity
import kotlinx.coroutines.flow.FlowCollector
import network.NetworkStateEvent

/**
 * Receives connectivity values from NetworkFlows while the app is at least started.
 */
class NetworkStateCollector(private val app: App) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // When connected, report the network event; otherwise show the no-network screen
        if (value) {
            logEvent(NetworkStateEvent)
        } else {
            // The no-network screen is opened each time a false value is emitted.
            NoNetworkActivity.start(app)
        }
    }
}
