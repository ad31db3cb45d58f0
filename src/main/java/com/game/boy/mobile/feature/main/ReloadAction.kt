/*
 * Callback that delegates to the activity's reload on each invocation.
 */
package com.game.boy.mobile.feature.main

internal class ReloadAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.reload()
    }
}
