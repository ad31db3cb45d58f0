package com.game.boy.mobile.feature.setttings.save_sync

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.settings.SettingsManager
import com.fredporciuncula.flow.preferences.FlowSharedPreferences

/** The names the save-sync screen reports its actions under. */
val Analytics.SAVE_SYNC_GAME_ACTION get() = syncGameAction
val AnalyticsScreen.ACTION get() = action
/**
 * Read from the receivers' members, so the names follow the remote-config constants.
 */
val AnalyticsEvent.SAVE_SYNC_SET_UP_GGD get() = setUpGGDrive
val AnalyticsEvent.SAVE_SYNC_OPEN_SYNC_SETTINGS get() = openSyncSettings

/** The store the settings are kept in. */
fun SettingsManager.getPreferenceStore(): FlowSharedPreferences = preferenceStore

/**
 * The SharedPreferences the flow store wraps, so edits made here reach the same stored values.
 */
fun FlowSharedPreferences.sharedPreferences() = sharedPreferences
