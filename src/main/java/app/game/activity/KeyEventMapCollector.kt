/*
 * Reduces each key event to a Triple of source device, action and key code, in that order, for the
 * downstream collector.
 */
package app.game.activity

import android.view.InputDevice
import android.view.KeyEvent
import kotlinx.coroutines.flow.FlowCollector

internal class KeyEventMapCollector(
    private val collector: FlowCollector<Triple<InputDevice, Int, Int>>,
) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        collector.emit(Triple(value.device, value.action, value.keyCode))
    }
}
