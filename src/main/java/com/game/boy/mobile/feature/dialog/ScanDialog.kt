package com.game.boy.mobile.feature.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gba.game.emulator.metaverse.R

/**
 * Asks for the folder holding the games. Confirming runs the callback when one is set, and
 * otherwise opens the folder picker at once.
 */
class ScanDialog : DialogFragment() {
    private var callBack: (() -> Unit)? = null

    fun setCallBack(action: () -> Unit) { callBack = action }

    /**
     * A set callback replaces the picker. invoke returns Unit, never null, so the ?: branch runs
     * only when callBack is null.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.scan_dialog_title)
            .setMessage(R.string.scan_dialog_description)
            .setPositiveButton(R.string.ok) { _, _ -> callBack?.invoke() ?: pickFolder(requireActivity()) }
            .setNegativeButton(R.string.cancel, null)
            .create()

    companion object {
        /**
         * Opens the system folder picker; the activity's onActivityResult(1001) hands the result
         * to LibraryIndex.
         */
        fun pickFolder(activity: Activity) {
            // 1001 must match the request code the activity's onActivityResult checks.
            activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1001)
        }
    }
}
