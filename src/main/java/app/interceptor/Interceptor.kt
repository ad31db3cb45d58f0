package app.interceptor

import app.request.Request
import app.request.RequestResult
import app.size.Scale
import app.size.Size

interface Interceptor {
    /**
     * Produces the result for the chain's request; scale and size may be absent.
     */
    suspend fun intercept(chain: Chain): RequestResult

    interface Chain {

        val request: Request

        val scale: Scale?

        val size: Size?

    }
}
