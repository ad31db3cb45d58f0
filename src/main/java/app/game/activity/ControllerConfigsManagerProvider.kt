/*
 * Resolves a SettingsStore from the Koin container reached through the given component each time
 * it is invoked, passing the optional qualifier and parameter supplier straight to the lookup.
 */
package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import controller.SettingsStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ControllerConfigsManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<SettingsStore> {
    override fun invoke(): SettingsStore {
        // No instance is cached here, so every invoke repeats the lookup; whether callers share
        // one instance depends on how Koin registers the type.
        val koin = callbacks.getKoin()
        return koin.get(
            SettingsStore::class,
            qualifier,
            parameters,
        )
    }
}
