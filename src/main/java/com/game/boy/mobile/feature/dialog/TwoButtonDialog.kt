/*
 * Builds its prompt from string resource ids and two actions set by the caller before showing. The
 * buttons default to OK and Cancel. reportView only writes the title id to the debug log.
 */
package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gba.game.emulator.metaverse.R
import timber.log.Timber

/**
 * A prompt with a title, a description and two buttons. Either button closes the dialog after
 * running its action.
 */
class TwoButtonDialog : DialogFragment() {
    /**
     * A zero id means no resource, so onCreateDialog leaves out that title or message.
     */
    private var titleRes = 0
    private var descriptionRes = 0
    private var firstButtonRes = R.string.ok
    private var secondButtonRes = R.string.cancel
    private var firstAction: () -> Unit = {}
    private var secondAction: () -> Unit = {}

    fun setTitleRes(res: Int) { titleRes = res }
    fun setDescriptionRes(res: Int) { descriptionRes = res }
    fun setFirstButtonRes(res: Int) { firstButtonRes = res }
    fun setSecondButtonRes(res: Int) { secondButtonRes = res }
    fun setFirstAction(action: () -> Unit) { firstAction = action }
    fun setSecondAction(action: () -> Unit) { secondAction = action }

    /**
     * Logs that the prompt was seen.
     */
    fun reportView() {
        Timber.d("TwoButtonDialog shown: %d", titleRes)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // With titleRes and descriptionRes both 0, the dialog shows only its two buttons.
        if (titleRes != 0) builder.setTitle(titleRes)
        if (descriptionRes != 0) builder.setMessage(descriptionRes)
        return builder.setPositiveButton(firstButtonRes) { _, _ -> firstAction() }
            .setNegativeButton(secondButtonRes) { _, _ -> secondAction() }
            .create()
    }
}
