/*
 * Deferred Koin lookup of the SettingsManager, imported as Settings, through the given component
 * callbacks.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import app.settings.SettingsManager as Settings
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class LazyKoinInjectorSettings(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<Settings> {
    override fun invoke(): Settings {
        // Each call performs a fresh Koin resolution, handing over the optional qualifier and
        // parameter producer without change.
        return callbacks.getKoin().get(Settings::class, qualifier, parameters)
    }
}
