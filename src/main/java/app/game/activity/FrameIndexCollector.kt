package app.game.activity

import kotlinx.coroutines.flow.FlowCollector

class FrameIndexCollector<T>(
    private val activity: BaseGameActivity,
) : FlowCollector<Int> {
    suspend fun applyIndex(i: Int) {
        activity.setFrameIndex(i)
    }

    /**
     * Every emitted index goes straight to the activity, including repeated values.
     */
    override suspend fun emit(value: Int) {
        applyIndex(value)
    }
}
