package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gba.game.emulator.metaverse.R

/**
 * Asked on back while a sync runs; confirming runs onConfirm (the caller stops the sync).
 */
class SaveSyncDialog(private val onConfirm: () -> Unit) : DialogFragment() {
    /**
     * Only Yes runs onConfirm. No, back or a tap outside close without calling it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.save_sync_stop_description)
            .setPositiveButton(R.string.yes) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.no, null)
            .create()
}
