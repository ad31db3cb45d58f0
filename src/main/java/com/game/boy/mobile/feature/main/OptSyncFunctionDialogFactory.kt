/*
 * Factory that returns a new OptSyncFunctionDialog each time it is invoked, never a cached one.
 */
package com.game.boy.mobile.feature.main

import com.game.boy.mobile.feature.dialog.OptSyncFunctionDialog

internal object OptSyncFunctionDialogFactory : Function0<OptSyncFunctionDialog> {
    override fun invoke(): OptSyncFunctionDialog = OptSyncFunctionDialog()
}
