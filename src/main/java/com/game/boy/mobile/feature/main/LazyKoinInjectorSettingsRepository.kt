/*
 * Deferred lookup of the SettingsRepository from the Koin container that the given component
 * callbacks expose.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.tracking.SettingsRepository

internal class LazyKoinInjectorSettingsRepository(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<SettingsRepository> {
    override fun invoke(): SettingsRepository {
        // Resolution happens on each invocation rather than in the constructor, and the qualifier
        // and parameters, both possibly null, are forwarded unchanged.
        return callbacks.getKoin().get(SettingsRepository::class, qualifier, parameters)
    }
}
