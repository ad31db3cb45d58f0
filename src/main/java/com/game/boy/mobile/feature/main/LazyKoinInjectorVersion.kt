/*
 * Deferred lookup of the BillingViewModel from the Koin container reached through the given
 * component callbacks.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.tracking.BillingViewModel

internal class LazyKoinInjectorVersion(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<BillingViewModel> {
    override fun invoke(): BillingViewModel {
        // Nothing is held between calls, so every invocation resolves again with the given
        // nullable qualifier and parameters.
        return callbacks.getKoin().get(BillingViewModel::class, qualifier, parameters)
    }
}
