package app.work

import androidx.work.Logger

/**
 * Log tag in WorkManager's prefixed format, shared by this file's callers.
 */
val getTAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/** Completes the future with a fixed worker result; returns whether it was set. */
fun l3.c_2<androidx.work.q_2.a_2>.getContainsRetry() = o(androidx.work.q_2.a_2.a())

/**
 * Same as getContainsRetry, but completes with the b() result.
 */
fun l3.c_2<androidx.work.q_2.a_2>.getContainsFailure() = o(androidx.work.q_2.a_2.b())
