/*
 * Used by AutoSaveFrameFlow to sit between the emulator event flow and its downstream collector.
 */
package app.game.activity

import com.swordfish.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.FlowCollector

// Forwards only FrameRendered events to the downstream collector.
class AutoSaveFrameCollector<T>(private val collector: FlowCollector<GLRetroView.GLRetroEvents.FrameRendered>) : FlowCollector<GLRetroView.GLRetroEvents> {
    override suspend fun emit(value: GLRetroView.GLRetroEvents) {
        if (value is GLRetroView.GLRetroEvents.FrameRendered) {
            // Suspends until downstream handles the frame, so a slow collector slows upstream
            // emission.
            collector.emit(value)
        }
    }
}
