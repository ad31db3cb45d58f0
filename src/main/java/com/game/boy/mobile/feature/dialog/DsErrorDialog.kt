package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gba.game.emulator.metaverse.R

/**
 * Tells that the store could not load its products; closing it, by the button or otherwise, runs
 * onDismiss (the stores retry).
 */
class DsErrorDialog : DialogFragment() {
    var onDismiss: () -> Unit = {}

    /**
     * The property already has a JVM setter named setOnDismiss, so this function needs another
     * name to avoid a clash.
     */
    @JvmName("setOnDismissAction")
    fun setOnDismiss(action: () -> Unit) { onDismiss = action }

    /**
     * The retry button has no listener. It only closes the dialog, and onDismiss then runs the
     * retry.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.string_error)
            .setMessage(R.string.string_load_product_fail)
            .setPositiveButton(R.string.retry, null)
            .create()

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every close, including back and taps outside.
        super.onDismiss(dialog)
        onDismiss()
    }
}
