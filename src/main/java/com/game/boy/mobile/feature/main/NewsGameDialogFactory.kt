/*
 * Factory that builds a fresh NewsGameDialog on each call.
 */
package com.game.boy.mobile.feature.main

import com.game.boy.mobile.feature.dialog.NewsGameDialog

internal object NewsGameDialogFactory : Function0<NewsGameDialog> {
    override fun invoke(): NewsGameDialog = NewsGameDialog()
}
