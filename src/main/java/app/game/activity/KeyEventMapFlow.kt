/*
 * Exposes a key event flow as a flow of (device, action, keyCode) triples; each collect subscribes
 * to the source once and maps every event through KeyEventMapCollector without filtering.
 */
package app.game.activity

import android.view.InputDevice
import android.view.KeyEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KeyEventMapFlow(
    private val flow: Flow<KeyEvent>,
) : Flow<Triple<InputDevice, Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Triple<InputDevice, Int, Int>>) {
        flow.collect(
            KeyEventMapCollector(
                collector = collector,
            ),
        )
    }
}
