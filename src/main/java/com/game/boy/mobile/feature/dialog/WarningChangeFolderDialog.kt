/*
 * Shows a change-folder warning whose OK button launches the system folder picker and then runs
 * onConfirm. Cancel only closes the dialog.
 */
package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.settings.SettingsManager
import gba.game.emulator.metaverse.R

/**
 * Warns that the library follows the chosen folder; confirming opens the folder picker, then
 * runs onConfirm.
 */
class WarningChangeFolderDialog(
    private val settingsStore: SettingsManager,
    private val onConfirm: () -> Unit
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.string_warning)
            .setMessage(R.string.change_folder_warning_description)
            .setPositiveButton(R.string.ok) { _, _ ->
                ScanDialog.pickFolder(requireActivity())
                // startActivityForResult returns at once, so onConfirm runs right after the picker
                // opens, before any folder is chosen.
                onConfirm()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
