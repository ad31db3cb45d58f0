package app.tuples

/**
 * All tuples are data classes, so equality, hashing and destructuring follow their fields in
 * declaration order.
 */
data class Tuple2<A, B>(val first: A, val second: B) {
    /**
     * Appends the three values after this pair's two, in order.
     */
    fun <C, D, E> combineWith(other: Tuple3<C, D, E>) =
        Tuple5(first, second, other.first, other.second, other.third)
}

data class Tuple3<A, B, C>(val first: A, val second: B, val third: C)

data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
