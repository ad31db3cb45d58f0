package com.game.boy.mobile.feature.main

import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.ExperimentConfig
import app.tracking.Analytics
import app.tracking.NotificationHelper

/**
 * The free play time a first run and a new day start with.
 */
val AnalyticsEvent.defaultTimePlayed get() = ExperimentConfig.timeToFreePlay

/**
 * Posts event on the bus.
 */
fun Analytics.subscribe(event: Any) = post(event)

/**
 * Makes helper the one that shows the app's notifications.
 */
fun NotificationHelper.Companion.show(helper: NotificationHelper) = setInstance(helper)

/** The names an interstitial is reported under. */
fun app.remoteconfig.Analytics.eventName() = adInterImpr
/**
 * Read off the receiver's member, like the line above, so the key follows the remote-config
 * constants.
 */
fun app.remoteconfig.AnalyticsScreen.screenName() = adsCondition

/** Once the user has answered the ads consent, ads are no longer held back. */
fun com.game.boy.App.Companion.setAdsConsent(consent: Boolean) = com.game.boy.App.setAdsSuppressed(!consent)
