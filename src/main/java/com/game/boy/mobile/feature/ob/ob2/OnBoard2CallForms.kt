package com.game.boy.mobile.feature.ob.ob2

import android.content.Context
import android.view.View
import app.ads.ratingInApp
import app.utils.setOnSafeClickListener

/** Asks for an in-app review, then runs action. */
fun proceedWith(context: Context, action: () -> Unit) = context.ratingInApp(action)

/**
 * Goes through setOnSafeClickListener, which passes the tapped view to action.
 */
fun setClickAction(view: View, action: (View) -> Unit) = view.setOnSafeClickListener(action)
