/*
 * Callback that forwards to the activity's openPremium and keeps no state of its own.
 */
package com.game.boy.mobile.feature.main

internal class PremiumOpener(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.openPremium()
    }
}
