/*
 * Coroutine body that just calls saveState on the activity.
 */
package app.game.activity

import kotlinx.coroutines.CoroutineScope

class DialogRequestSuspendLambda(private val activity: BaseGameActivity) {
    suspend fun invoke(scope: CoroutineScope) {
        activity.saveState()
    }
}
