package co.solvaza.library.objects

/**
 * A remote-config key and its current value. The value is replaced in place when remote config is
 * applied, so holders of the pair see the new value.
 */
class MyPair<A, B>(val first: A, var second: B) {
    /**
     * A pair of "key" and 5 prints as "(key, 5)".
     */
    override fun toString(): String = "($first, $second)"
}
