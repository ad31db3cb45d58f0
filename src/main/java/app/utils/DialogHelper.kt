/*
 * Builds a dialog showing the popup_exit_confirm_home layout that neither back presses nor outside
 * touches can dismiss, so the caller must dismiss it through the layout's own views.
 */
package app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import gba.game.emulator.metaverse.R

class DialogHelper {
    companion object {
        fun createDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.popup_exit_confirm_home, null, true)
            dialog.setContentView(view)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }
    }
}
