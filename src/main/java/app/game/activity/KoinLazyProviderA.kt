/*
 * Supplies a GameLoader on demand by resolving it from the Koin container of the given Android
 * component, passing the stored qualifier and parameters.
 */
package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import com.swordfish.lemuroid.lib.game.GameLoader
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class KoinLazyProviderA(
    private val koinComponent: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> GameLoader {
    override fun invoke(): GameLoader {
        return koinComponent.getKoin().get<GameLoader>(qualifier, parameters)
    }
}
