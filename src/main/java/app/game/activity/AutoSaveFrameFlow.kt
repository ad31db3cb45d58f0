/*
 * Exposes the emulator event flow as a flow of only FrameRendered events, filtering through a new
 * AutoSaveFrameCollector each time it is collected.
 */
package app.game.activity

import com.swordfish.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveFrameFlow(
    private val emulatorFlow: Flow<GLRetroView.GLRetroEvents>
) : Flow<GLRetroView.GLRetroEvents.FrameRendered> {
    override suspend fun collect(collector: FlowCollector<GLRetroView.GLRetroEvents.FrameRendered>) {
        emulatorFlow.collect(AutoSaveFrameCollector<kotlin.Any?>(collector))
    }
}
