/*
 * Wraps a key event flow so that collecting it drops auto-repeat events, forwarding them through
 * RepeatFilterCollector.
 */
package app.game.activity

import android.view.KeyEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KeyEventFilterFlow(
    private val flow: Flow<KeyEvent>,
) : Flow<KeyEvent> {
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        flow.collect(
            RepeatFilterCollector(
                collector = collector,
            ),
        )
    }
}
