/*
 * Shows the load-state failure toast when the stored flag is false.
 */
package app.game.activity

import gba.game.emulator.metaverse.R
import ui.ToastHelper

internal class LoadSlotFailureHandler(
    private val loaded: Boolean,
    private val activity: BaseGameActivity,
) {
    fun handle() {
        // A successful load produces no feedback here.
        if (!loaded) {
            ToastHelper.toast(activity, R.string.game_toast_load_state_failed)
        }
    }
}
