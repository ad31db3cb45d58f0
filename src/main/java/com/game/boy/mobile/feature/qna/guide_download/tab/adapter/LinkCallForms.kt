package com.game.boy.mobile.feature.qna.guide_download.tab.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.reload.openUrlOrPlayStore
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen

/** The names a download-site tap is reported under. */
fun Analytics.eventName() = tapGameWebsite
/**
 * The parameter key the tap is reported with.
 */
fun AnalyticsScreen.key() = action

/**
 * A null drawable clears the image.
 */
fun ImageView.setDrawable(drawable: Drawable?) = setImageDrawable(drawable)

/** Opens this app's page in the store. */
fun Context.openPlayStore() = openUrlOrPlayStore("market://details?id=$packageName")
