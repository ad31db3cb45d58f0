package app.game.activity

import com.swordfish.lemuroid.lib.game.GameLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LoadingStateCollector(
    private val activity: BaseGameActivity,
    private val restoreState: Boolean,
    private val autoSave: Boolean,
    private val slotName: String,
    private val ignoreSave: Boolean,
    private val isRetry: Boolean,
) : FlowCollector<GameLoader.LoadingState> {
    override suspend fun emit(value: GameLoader.LoadingState) {
        handleLoadingState(value)
    }

    private fun handleLoadingState(state: GameLoader.LoadingState) {
        // The loading state is reported on the collecting coroutine's dispatcher before anything
        // else happens.
        activity.updateLoadingState(state)

        // Ready handling is posted to the main thread in a new scope, so it runs after emit
        // returns. It may run after later states have already been reported.
        CoroutineScope(Dispatchers.Main).launch {
            LoadingReadyHandler(
                state = state,
                activity = activity,
                restoreState = restoreState,
                autoSave = autoSave,
                slotName = slotName,
                ignoreSave = ignoreSave,
                isRetry = isRetry,
            ).handle()
        }
    }
}
