/*
 * Applies the given cheat codes through the activity's cheat manager, if any are given.
 */
package app.game.activity

import com.swordfish.lemuroid.lib.cheat.CheatCode
import kotlinx.coroutines.CoroutineScope

class ApplyCheatsSuspendLambda(
    private val cheatCodes: Array<CheatCode>?,
    private val activity: BaseGameActivity
) {
    suspend fun invoke(scope: CoroutineScope) {
        if (cheatCodes != null) {
            // getGame() must be non-null here, or the !! throws.
            activity.getCheatManager().applyCheats(activity.getGame()!!, activity.coreSelection().coreId(), cheatCodes)
        }
    }
}
