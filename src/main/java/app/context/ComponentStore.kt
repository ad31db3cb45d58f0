package app.context

import android.content.ComponentCallbacks

/**
 * Resolves the [sn.a_2] for this component. If the component implements
 * [tn.a_2], its own `a()` is used; otherwise the global container is returned.
 */
fun ComponentCallbacks.componentStore(): sn.a_2 = when (this) {
    is tn.a_2 -> a()
    else -> un.b_2.a.get()
}
