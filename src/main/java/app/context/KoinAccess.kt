package app.context

import android.content.ComponentCallbacks
import org.koin.android.scope.AndroidScopeComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope

/**
 * Resolves the scope for the receiver:
 *
 *  - components that carry their own scope ([AndroidScopeComponent], [KoinScopeComponent]) return it;
 *  - components with access to a container ([KoinComponent]) return that
 *    container's root scope;
 *  - everything else gets the root scope of the global container.
 */
@OptIn(KoinInternalApi::class)
fun ComponentCallbacks.scope(): Scope = when (this) {
    is AndroidScopeComponent -> scope
    is KoinScopeComponent -> scope
    is KoinComponent -> getKoin().scopeRegistry.rootScope
    else -> GlobalContext.get().scopeRegistry.rootScope
}
