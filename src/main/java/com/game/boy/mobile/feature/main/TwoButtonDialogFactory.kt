/*
 * Factory that creates a new TwoButtonDialog on every call and shares no instance.
 */
package com.game.boy.mobile.feature.main

import com.game.boy.mobile.feature.dialog.TwoButtonDialog

internal object TwoButtonDialogFactory : Function0<TwoButtonDialog> {
    override fun invoke(): TwoButtonDialog = TwoButtonDialog()
}
