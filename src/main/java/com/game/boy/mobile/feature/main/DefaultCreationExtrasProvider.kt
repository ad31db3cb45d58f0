/*
 * Supplies ViewModel creation extras lazily: the caller's producer is used when one is given, and
 * the activity's defaults otherwise.
 */
package com.game.boy.mobile.feature.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class DefaultCreationExtrasProvider(
    private val extrasProducer: Function0<CreationExtras>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // The activity's defaults are read only when the producer is null, at the moment of the
        // call.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
