package app.viewmodel

import androidx.annotation.StringRes
import resources.CommonStrings

sealed class ViewEvent {
    /**
     * With no argument, the message is the generic error string resource.
     */
    data class ErrorSnackBar(@StringRes val msg: Int = CommonStrings.GENERIC_ERROR) : ViewEvent()
}
