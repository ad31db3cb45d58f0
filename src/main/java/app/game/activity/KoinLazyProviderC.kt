/*
 * Resolves a GameService from the component's Koin container each time it is invoked, using the
 * stored qualifier and parameters; instance reuse follows the Koin definition.
 */
package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import service.GameService

class KoinLazyProviderC(
    private val koinComponent: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> GameService {
    override fun invoke(): GameService {
        return koinComponent.getKoin().get<GameService>(qualifier, parameters)
    }
}
