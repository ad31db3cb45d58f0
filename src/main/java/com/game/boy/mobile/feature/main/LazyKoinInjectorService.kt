package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import services.InjectedService

/**
 * Resolves InjectedService from the component's Koin scope each time it is invoked, passing
 * qualifier and parameters unchanged.
 */
internal class LazyKoinInjectorService(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<InjectedService> {
    override fun invoke(): InjectedService {
        return callbacks.getKoinScope().get(InjectedService::class, qualifier, parameters)
    }
}
