/*
 * Defers asking the activity whether loading the given save state succeeded until check is called.
 */
package app.game.activity

import com.swordfish.lemuroid.lib.saves.SaveState

internal class SaveStateLoadCheck(
    private val activity: BaseGameActivity,
    private val state: SaveState,
) {
    fun check(): Boolean = activity.loadStateSucceeded(state)
}
