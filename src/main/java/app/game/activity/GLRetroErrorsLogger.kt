/*
 * Handles a failure of the error-code flow by logging it through Timber, emitting nothing.
 */
package app.game.activity

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class GLRetroErrorsLogger {
    suspend fun invoke(collector: FlowCollector<Int>, t: Throwable) {
        Timber.e(t, "Exception in GLRetroErrors. Ironic.")
    }
}
