package com.game.boy.mobile.feature.main

import android.app.Activity
import android.content.Context
import app.remoteconfig.DsCondition
import app.utils.FromScreen
import app.zennoto.launchZennoTo
import app.zennoto.openOnBoarding
import storage.KeyValueStorage

/**
 * The store and tracking calls of the main screens, as app.zennoto holds them.
 */
object ZennoToLauncher {
    fun trackEventWithParams(eventType: String, eventParam: Map<String, String>) =
        app.zennoto.trackEventWithParams(eventType, eventParam)

    fun trackEvent(eventType: String) = app.zennoto.trackEvent(eventType)

    fun openOnBoarding(activity: Activity) = activity.openOnBoarding()

    fun launchDsAtLaunch(context: Context, condition: DsCondition, who: FromScreen) =
        app.zennoto.launchDsAtLaunch(context, condition, fromScreen = who)

    fun launchDsOb2(context: Context, condition: DsCondition, fromScreen: FromScreen) =
        app.zennoto.launchDsOb2(context, condition, fromScreen = fromScreen)

    fun launchDsObV3(context: Context, fromScreen: FromScreen, condition: DsCondition) =
        app.zennoto.launchDsObV3(context, condition, fromScreen = fromScreen)

    fun showZennoTo(
        activity: Activity,
        isAtLaunch: Boolean,
        isAutoShow: Boolean,
        condition: DsCondition,
        extraInfo: Map<String, String>,
        fromScreen: FromScreen?,
        storage: KeyValueStorage?,
    ) = launchZennoTo(activity, isAtLaunch, isAutoShow, condition, HashMap(extraInfo), fromScreen = fromScreen, iStorage = storage)
}
