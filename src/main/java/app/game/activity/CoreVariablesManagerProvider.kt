/*
 * Resolves a CoreVariablesManager from the Koin container reached through the given component on
 * each invoke, forwarding the optional qualifier and lazily built parameters unchanged.
 */
package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import com.swordfish.lemuroid.lib.core.CoreVariablesManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class CoreVariablesManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<CoreVariablesManager> {
    override fun invoke(): CoreVariablesManager {
        // Nothing is cached here, so each invoke asks Koin again; single or factory registration
        // decides whether the same instance comes back.
        val koin = callbacks.getKoin()
        return koin.get(
            CoreVariablesManager::class,
            qualifier,
            parameters,
        )
    }
}
