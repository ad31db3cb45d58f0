/*
 * Used by FrameRenderedFilterFlow between a GLRetroView event flow and its downstream collector;
 * events of other types are dropped.
 */
package app.game.activity

import com.swordfish.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.FlowCollector

// Forwards only FrameRendered events to the downstream collector.
class FrameRenderedFilterCollector<T>(private val collector: FlowCollector<GLRetroView.GLRetroEvents.FrameRendered>) : FlowCollector<GLRetroView.GLRetroEvents> {
    override suspend fun emit(value: GLRetroView.GLRetroEvents) {
        if (value is GLRetroView.GLRetroEvents.FrameRendered) {
            // Emission suspends until downstream finishes, which keeps frames in order.
            collector.emit(value)
        }
    }
}
