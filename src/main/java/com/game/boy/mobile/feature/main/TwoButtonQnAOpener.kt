/*
 * Callback that starts QnAActivity from the held two-button dialog, building the intent with the
 * activity rather than the dialog as context.
 */
package com.game.boy.mobile.feature.main

import android.content.Intent
import com.game.boy.mobile.feature.dialog.TwoButtonDialog
import com.game.boy.mobile.feature.qna.QnAActivity

internal class TwoButtonQnAOpener(private val dialog: TwoButtonDialog, private val activity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        dialog.startActivity(Intent(activity, QnAActivity::class.java))
    }
}
