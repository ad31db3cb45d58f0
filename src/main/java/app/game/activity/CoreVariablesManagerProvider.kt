package app.game.activity

import android.content.ComponentCallbacks
import app.context.KoinAccess
import com.swordfish.lemuroid.lib.core.CoreVariablesManager
import injection.LookupQualifier

/**
 * Each invoke asks Koin again for a CoreVariablesManager, so this provider holds no state of its
 * own. Qualifier and parameters may be null.
 */
internal class CoreVariablesManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: LookupQualifier?,
    private val parameters: (() -> Any?)?,
) : Function0<CoreVariablesManager> {
    override fun invoke(): CoreVariablesManager {
        val koin = KoinAccess.getKoin(callbacks)
        return koin.get(
            CoreVariablesManager::class,
            qualifier,
            parameters,
        )
    }
}
