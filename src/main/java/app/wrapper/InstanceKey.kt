package app.wrapper

import f2.d_2
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a Kotlin function to [d_2.b_2]; equality and hashing follow the wrapped function.
 */
class InstanceKey(val key: Function0<*>) : d_2.b_2, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = key

    /**
     * Distinct wrappers match when their delegates are equal. hashCode uses the same delegate to
     * stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is d_2.b_2 && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
