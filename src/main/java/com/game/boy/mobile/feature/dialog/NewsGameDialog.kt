/*
 * Shows a scan summary from counts and actions that the caller sets before showing the dialog. The
 * counts fill the title and message format strings. The OK button runs the dismiss action and the
 * help button runs the problem action.
 */
package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gba.game.emulator.metaverse.R

/**
 * Reports the games a scan added and the files it could not read; the problem button leads to
 * help.
 */
class NewsGameDialog : DialogFragment() {
    /**
     * Both counts start at zero, so a dialog shown without the setters reports 0. For example,
     * setCountNews(3) formats the title with 3.
     */
    private var countNews = 0
    private var countFails = 0
    private var problemAction: () -> Unit = {}
    private var dismissAction: () -> Unit = {}

    fun setCountNews(count: Int) { countNews = count }
    fun setCountFails(count: Int) { countFails = count }
    fun setProblemAction(action: () -> Unit) { problemAction = action }
    fun setDismissAction(action: () -> Unit) { dismissAction = action }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.news_game_dialog_title, countNews))
            .setMessage(getString(R.string.news_game_dialog_description, countFails))
            .setPositiveButton(R.string.ok) { _, _ -> dismissAction() }
            .setNeutralButton(R.string.help) { _, _ -> problemAction() }
            .create()
}
