/*
 * Closed set of messages a view model sends to its view.
 */
package app.viewmodel

import androidx.annotation.StringRes
import gba.game.emulator.metaverse.R

sealed class ViewEvent {
    /**
     * msg is a string resource id, defaulting to the generic error string.
     */
    data class ErrorSnackBar(@StringRes val msg: Int = R.string.string_error) : ViewEvent()
}
