/*
 * Resolves a SavesManager from the Koin container reached through the given component on each
 * invoke, using the optional qualifier and parameter supplier it was built with.
 */
package app.game.activity

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import com.swordfish.lemuroid.lib.saves.SavesManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class SavesManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<SavesManager> {
    override fun invoke(): SavesManager {
        // Each invoke repeats the lookup; Koin's registration for SavesManager decides whether
        // callers get a shared instance.
        val koin = callbacks.getKoin()
        return koin.get(
            SavesManager::class,
            qualifier,
            parameters,
        )
    }
}
