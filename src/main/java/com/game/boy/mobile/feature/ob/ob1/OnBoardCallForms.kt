package com.game.boy.mobile.feature.ob.ob1

import android.content.Context
import app.ads.ScreenSize
import app.ads.ratingInApp

/**
 * Gives the ScreenSize object itself.
 */
val ScreenSize.instance get() = ScreenSize

/** Asks for an in-app review, then runs complete. */
fun requestInAppReview(context: Context, complete: () -> Unit) = context.ratingInApp(complete)
