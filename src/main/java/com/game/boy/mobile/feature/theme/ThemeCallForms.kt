package com.game.boy.mobile.feature.theme

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.tracking.BillingViewModel
import storage.KeyValueStorage

/** The names the theme screens report a chosen theme under. */
fun Analytics.selectThemeEvent() = chooseTheme
fun AnalyticsScreen.themeParam() = item
/**
 * sourceParam and fromScreenParam both give pageName.
 */
fun AnalyticsScreen.sourceParam() = pageName
fun AnalyticsScreen.fromScreenParam() = pageName

/** The preferences the theme choice is stored in. */
fun KeyValueStorage.getPreferences() = sharedPreferences()
/**
 * Same result as getPreferences.
 */
fun KeyValueStorage.getSharedPreferences() = sharedPreferences()

fun BillingViewModel.hasActiveSubscription() = isSubscribed()
fun Analytics.getChooseTheme() = chooseTheme
/**
 * The same names as selectThemeEvent and themeParam.
 */
fun AnalyticsScreen.getItem() = item
