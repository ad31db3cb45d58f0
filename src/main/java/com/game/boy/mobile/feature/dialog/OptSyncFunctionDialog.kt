/*
 * Shows a save-sync prompt whose OK button runs the action set by setOnConfirm. The action does
 * nothing when none is set.
 */
package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gba.game.emulator.metaverse.R

/**
 * Offers save sync; confirming runs the given action (the caller opens the settings tab).
 */
class OptSyncFunctionDialog : DialogFragment() {
    private var onConfirm: () -> Unit = {}

    fun setOnConfirm(action: () -> Unit) { onConfirm = action }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_save_sync)
            .setMessage(R.string.save_sync_tutorial_short)
            .setPositiveButton(R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
