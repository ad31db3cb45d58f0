package app.game.activity

import com.swordfish.lemuroid.lib.game.GameLoader
import androidx.lifecycle.lifecycleScope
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

        // Ready handling is posted to the main thread in the activity's scope, so it runs after emit
        // returns, and not once the activity is destroyed. It may run after later states have
        // already been reported.
        activity.lifecycleScope.launch(Dispatchers.Main) {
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
