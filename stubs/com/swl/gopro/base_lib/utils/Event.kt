// Stand-in for the maker's base library (com.swl.gopro.base_lib, not published): a value handed out once,
// for LiveData events that must not be handled again after a configuration change.
package com.swl.gopro.base_lib.utils

open class Event<out T>(val content: T) {

    private var hasBeenHandled = false

    /** The content on the first call, null on every later one. */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
