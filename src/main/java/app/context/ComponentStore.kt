package app.context

import android.content.ComponentCallbacks
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext

/**
 * Resolves the [Koin] for this component. If the component implements
 * [KoinComponent], its own `getKoin()` is used; otherwise the global container is returned.
 */
fun ComponentCallbacks.componentStore(): Koin = when (this) {
    is KoinComponent -> getKoin()
    else -> GlobalContext.get()
}
