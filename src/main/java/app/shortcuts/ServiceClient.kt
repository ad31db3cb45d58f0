package app.shortcuts

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat

/**
 * Home-screen shortcuts to games: whether the launcher accepts pinned shortcuts.
 */
class ServiceClient(private val context: Context) {
    /**
     * False when the launcher does not accept pinned shortcuts; asked again on each call.
     */
    fun isSupported(): Boolean = ShortcutManagerCompat.isRequestPinShortcutSupported(context)
}
