package logging

import timber.log.Timber

/**
 * Debug log of the store, library and support-chat code, written through Timber: nothing is
 * printed unless a Timber tree is planted.
 */
object ChatLog {
    fun log(message: String) = Timber.d(message)

    fun d(t: Throwable) = Timber.d(t)
}
