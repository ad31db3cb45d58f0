/*
 * Factory that creates a new RemoveAdsDialog each time it is called.
 */
package com.game.boy.mobile.feature.main

import com.game.boy.mobile.feature.dialog.RemoveAdsDialog

internal object RemoveAdsDialogFactory : Function0<RemoveAdsDialog> {
    override fun invoke(): RemoveAdsDialog = RemoveAdsDialog()
}
