/*
 * Picks the user-facing toast for a failed save-state load from the type of the error.
 */
package app.game.activity

import android.widget.Toast
import com.swordfish.lemuroid.lib.saves.IncompatibleStateException
import gba.game.emulator.metaverse.R
import ui.ToastHelper

internal class LoadStateErrorMessageHandler(
    private val error: Throwable,
    private val activity: BaseGameActivity,
) {
    fun handle() {
        // An incompatible state gets its own message shown for Toast.LENGTH_LONG; every other
        // error falls back to the generic load-failed toast.
        if (error is IncompatibleStateException) {
            ToastHelper.showToast(activity, R.string.error_message_incompatible_state, Toast.LENGTH_LONG)
        } else {
            ToastHelper.toast(activity, R.string.game_toast_load_state_failed)
        }
    }
}
