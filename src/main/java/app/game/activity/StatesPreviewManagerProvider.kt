package app.game.activity

import android.content.ComponentCallbacks
import app.context.KoinAccess
import com.swordfish.lemuroid.lib.saves.StatesPreviewManager
import injection.LookupQualifier

/**
 * Resolves StatesPreviewManager through Koin on every invoke; nothing is cached here. A null
 * qualifier or null parameters are passed to Koin unchanged.
 */
internal class StatesPreviewManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: LookupQualifier?,
    private val parameters: (() -> Any?)?,
) : Function0<StatesPreviewManager> {
    override fun invoke(): StatesPreviewManager {
        val koin = KoinAccess.getKoin(callbacks)
        return koin.get(
            StatesPreviewManager::class,
            qualifier,
            parameters,
        )
    }
}
