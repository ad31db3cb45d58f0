/*
 * On a failure in the combined gamepad flow, clears the shared pressed-keys set so no key stays
 * held, and emits nothing downstream.
 */
package app.game.activity

import android.view.InputDevice
import input.KeyCode
import input.MappedKey
import kotlinx.coroutines.flow.FlowCollector
import app.tuples.Tuple4

class GamePadKeysErrorHandler(private val pressedKeys: MutableSet<Int>) {
    suspend fun invoke(collector: FlowCollector<Tuple4<Set<Int>, ((InputDevice) -> Int), ((InputDevice) -> Map<KeyCode, MappedKey>), Triple<InputDevice, Int, Int>>>, error: Throwable) {
        pressedKeys.clear()
    }
}
