/*
 * Ad listener that raises the app-wide ad-showing flag and logs an analytics event when the ad
 * opens, then lowers the flag and runs the given action when it closes.
 */
package com.game.boy.mobile.feature.main

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import com.game.boy.App
import app.tracking.AdListener
import app.zennoto.trackEventWithParams

internal class AdCloseListener(private val action: Function0<Unit>) : AdListener {
    override fun onOpened() {
        super.onOpened()
        App.setAdShowing(true)
        trackEventWithParams(
            Analytics.eventName(),
            mapOf(AnalyticsScreen.screenName() to ""),
        )
    }

    override fun onClosed() {
        // The flag is cleared before the action runs, so the action already sees no ad showing.
        App.setAdShowing(false)
        action()
    }
}
