/*
 * Coroutine exception handler that writes failures to Android's error log under the tag
 * "Exception".
 */
package com.game.boy.mobile.feature.game

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class LoggingExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        // Logs the cause's message, not the exception's own; with no cause or no message an empty
        // string is logged.
        Log.e("Exception", exception.cause?.message ?: "")
    }
}
