package app.game.activity

import android.content.ComponentCallbacks
import app.context.KoinAccess
import controller.SettingsStore
import injection.LookupQualifier

/**
 * Resolves SettingsStore through Koin on every invoke, with nothing cached. A null qualifier or
 * null parameters are passed through.
 */
internal class ControllerConfigsManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: LookupQualifier?,
    private val parameters: (() -> Any?)?,
) : Function0<SettingsStore> {
    override fun invoke(): SettingsStore {
        val koin = KoinAccess.getKoin(callbacks)
        return koin.get(
            SettingsStore::class,
            qualifier,
            parameters,
        )
    }
}
