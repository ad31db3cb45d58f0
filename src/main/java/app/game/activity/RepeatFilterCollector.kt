/*
 * Passes key events downstream only when they are not auto-repeats.
 */
package app.game.activity

import android.view.KeyEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RepeatFilterCollector(
    private val collector: FlowCollector<KeyEvent>,
) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        // A held key re-sends events with repeatCount above zero; only the first event, with
        // repeatCount 0, gets through.
        if (value.repeatCount == 0) {
            collector.emit(value)
        }
    }
}
