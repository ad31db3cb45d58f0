/*
 * Resolves the LibraryIndex, imported here as InjectedService, from Koin through the given
 * component callbacks when invoked.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import sync.LibraryIndex as InjectedService

internal class LazyKoinInjectorService(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<InjectedService> {
    override fun invoke(): InjectedService {
        // The lookup happens at call time, not construction, and passes the nullable qualifier and
        // parameters straight through to Koin.
        return callbacks.getKoin().get(InjectedService::class, qualifier, parameters)
    }
}
