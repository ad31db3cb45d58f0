/*
 * Shows a one-button alert that runs a callback; the id variant resolves string resources and then
 * delegates.
 */
package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog

fun Activity.showActionDialog(
    message: String,
    actionLabel: String,
    action: () -> Unit
) {
    // The dialog can't be cancelled, so back press and outside taps don't close it, and only the
    // button dismisses it after running action.
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(actionLabel) { _, _ ->
            action()
        }
        .setCancelable(false)
        .show()
}

fun Activity.showActionDialogById(
    messageId: Int,
    actionLabelId: Int,
    action: () -> Unit
) {
    val messageStr = this.resources.getString(messageId)
    val actionTitleStr = this.resources.getString(actionLabelId)
    showActionDialog(messageStr, actionTitleStr, action)
}
