package app.game.activity

import android.content.ComponentCallbacks
import app.context.KoinAccess
import com.swordfish.lemuroid.lib.saves.SavesManager
import injection.LookupQualifier

/**
 * Looks up SavesManager through Koin on every call; no instance is kept here. A null qualifier or
 * null parameters are forwarded as they are.
 */
internal class SavesManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: LookupQualifier?,
    private val parameters: (() -> Any?)?,
) : Function0<SavesManager> {
    override fun invoke(): SavesManager {
        val koin = KoinAccess.getKoin(callbacks)
        return koin.get(
            SavesManager::class,
            qualifier,
            parameters,
        )
    }
}
