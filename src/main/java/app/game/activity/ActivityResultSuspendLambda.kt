/*
 * Maps a returned Intent's RESULT_MENU_SAVE_LOAD code to one save-state call on the activity.
 */
package app.game.activity

import android.content.Intent
import kotlinx.coroutines.CoroutineScope

class ActivityResultSuspendLambda(
    private val data: Intent?,
    private val activity: BaseGameActivity,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Null data or a missing extra yields 0, which takes the else branch and saves to slot
        // RESULT_STATE, itself 0 when absent.
        when (data?.getIntExtra("RESULT_MENU_SAVE_LOAD", 0) ?: 0) {
            1 -> {
                val state = data?.getIntExtra("RESULT_STATE", 0) ?: 0
                activity.loadStateSlot(state)
            }

            2 -> {
                activity.saveState()
            }

            else -> {
                val state = data?.getIntExtra("RESULT_STATE", 0) ?: 0
                activity.saveStateSlot(state)
            }
        }
    }
}
