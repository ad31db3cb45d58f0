package com.game.boy.mobile.feature.setttings

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsFeatureFlags
import app.settings.SettingsManager
import app.tracking.Analytics as EventBus

/**
 * The analytics parameter names the settings screen reports under.
 */
object AnalyticsParam {
    /**
     * Both keys resolve to AnalyticsScreen.pageName.
     */
    val screen = AnalyticsScreen.pageName
    val source = AnalyticsScreen.pageName
}

/**
 * The event the settings screen reports when save sync is opened.
 */
val AnalyticsEvent.saveSyncOpened get() = Analytics.syncGameAction

/**
 * Whether the store entries are hidden (a free country).
 */
fun DsFeatureFlags.isEnabled(): Boolean = freeCountry

/**
 * Posted on the bus when a settings entry leads out of the screen.
 */
object ScreenEvents

/**
 * Posts on app.tracking.Analytics, imported as EventBus, not the remote-config Analytics.
 */
fun EventBus.trackScreen(event: Any) = post(event)

/**
 * Clears every stored setting.
 */
fun SettingsManager.reset() = preferenceStore.sharedPreferences.edit().clear().apply()
