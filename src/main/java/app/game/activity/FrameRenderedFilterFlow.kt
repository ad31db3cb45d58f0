/*
 * Wraps any GLRetroView event flow as a cold flow of FrameRendered events; each collect restarts
 * the source through a new FrameRenderedFilterCollector.
 */
package app.game.activity

import com.swordfish.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FrameRenderedFilterFlow(private val flow: Flow<GLRetroView.GLRetroEvents>) : Flow<GLRetroView.GLRetroEvents.FrameRendered> {
    override suspend fun collect(collector: FlowCollector<GLRetroView.GLRetroEvents.FrameRendered>) {
        flow.collect(FrameRenderedFilterCollector<kotlin.Any?>(collector))
    }
}
