/*
 * Coroutine context element registered under the standard exception-handler key, so coroutines
 * whose context includes it hand uncaught exceptions to it.
 */
package com.game.boy.mobile.feature.main

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Silently swallows uncaught coroutine exceptions.
internal class CoroutineErrorHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Both the context and the exception are ignored, and nothing is recorded.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
