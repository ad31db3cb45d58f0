package app.context

import android.content.ComponentCallbacks

/**
 * Resolves the scope for the receiver:
 *
 *  - components that carry their own scope ([on.a_2], [tn.b_2]) return it;
 *  - components with access to a container ([tn.a_2]) return that
 *    container's root scope;
 *  - everything else gets the root scope of the global container.
 */
fun ComponentCallbacks.scope(): do_.a_2 = when (this) {
    is on.a_2 -> t()
    is tn.b_2 -> t()
    is tn.a_2 -> a().g().d()
    else -> un.b_2.a.get().g().d()
}
