/*
 * Combines two flags into one that is true when either is.
 */
package work.scheduling

internal object BooleanOrCombiner : (Boolean, Boolean) -> Boolean {
    override fun invoke(first: Boolean, second: Boolean): Boolean {
        return first || second
    }
}
