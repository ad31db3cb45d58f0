/*
 * Callback that launches QnAActivity from the given news dialog.
 */
package com.game.boy.mobile.feature.main

import android.content.Intent
import com.game.boy.mobile.feature.dialog.NewsGameDialog
import com.game.boy.mobile.feature.qna.QnAActivity

internal class QnAOpener(private val dialog: NewsGameDialog, private val activity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        // The activity supplies the intent's context, but the dialog starts the activity.
        dialog.startActivity(Intent(activity, QnAActivity::class.java))
    }
}
