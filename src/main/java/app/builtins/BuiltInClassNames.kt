package app.builtins

import app.builtins.i_2
import app.builtins.k_2

import sj.b_2

object BuiltInClassNames {
    /**
     * Top-level class ids of the types in i_2.g plus String, Boolean and Enum.
     */
    val classNames: Set<b_2> =
        (i_2.g.map { k_2.c(it) } + k_2.a_2.h.l() + k_2.a_2.j.l() + k_2.a_2.s.l())
            .mapTo(LinkedHashSet<b_2>()) { b_2.m(it) }

    /**
     * Returns the same insertion-ordered set as classNames.
     */
    fun builtInClassIds(): Set<b_2> = classNames
}
