package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.settings.SettingsManager

class KoinLazyProviderB(
    private val koinComponent: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> SettingsManager {
    /**
     * Asks Koin on every call; whether the same SettingsManager returns depends on its Koin
     * definition.
     */
    override fun invoke(): SettingsManager {
        return koinComponent.getKoin().get<SettingsManager>(qualifier, parameters)
    }
}
