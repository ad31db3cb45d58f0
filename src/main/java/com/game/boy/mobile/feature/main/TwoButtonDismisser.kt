/*
 * Callback that calls reportView on the dialog it holds, each time it runs.
 */
package com.game.boy.mobile.feature.main

import com.game.boy.mobile.feature.dialog.TwoButtonDialog

internal class TwoButtonDismisser(private val dialog: TwoButtonDialog) : Function0<Unit> {
    override fun invoke() {
        dialog.reportView()
    }
}
