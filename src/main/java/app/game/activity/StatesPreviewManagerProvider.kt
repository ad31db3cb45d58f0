/*
 * Resolves a StatesPreviewManager from the Koin container reached through the given component on
 * each invoke, forwarding the optional qualifier and parameter supplier unchanged.
 */
package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import com.swordfish.lemuroid.lib.saves.StatesPreviewManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class StatesPreviewManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<StatesPreviewManager> {
    override fun invoke(): StatesPreviewManager {
        // Nothing is stored between calls, so every invoke asks Koin again; a single registration
        // returns the same instance, a factory a new one.
        val koin = callbacks.getKoin()
        return koin.get(
            StatesPreviewManager::class,
            qualifier,
            parameters,
        )
    }
}
