/*
 * Restores the game data's initial save state into the activity when one exists; a null state
 * leaves the activity untouched.
 */
package app.game.activity

import com.swordfish.lemuroid.lib.game.GameLoader
import kotlinx.coroutines.CoroutineScope

class RestoreSaveStateSuspendLambda(
    private val data: GameLoader.GameData,
    private val activity: BaseGameActivity,
) {
    suspend fun invoke(scope: CoroutineScope) {
        data.initialSaveState()?.let { initialState ->
            activity.restoreSaveState(initialState)
        }
    }
}
