package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.settings.SettingsManager as PrefsSettings

class KoinLazyProviderB(
    private val koinComponent: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> PrefsSettings {
    /**
     * Asks Koin on every call; whether the same PrefsSettings returns depends on its Koin
     * definition.
     */
    override fun invoke(): PrefsSettings {
        return koinComponent.getKoin().get<PrefsSettings>(qualifier, parameters)
    }
}
