package app.game.activity

import kotlinx.coroutines.flow.FlowCollector

class FrameIndexCollector<T>(
    private val activity: BaseGameActivity,
) : FlowCollector<Int> {
    suspend fun applyError(errorCode: Int) {
        activity.handleRetroError(errorCode)
    }

    /**
     * Every emitted error code goes straight to the activity, including repeated values.
     */
    override suspend fun emit(value: Int) {
        applyError(value)
    }
}
