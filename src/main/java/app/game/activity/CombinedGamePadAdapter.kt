package app.game.activity

import android.view.InputDevice
import input.KeyCode
import input.MappedKey
import app.tuples.Tuple4

// Builds the four-part tuple emitted when the gamepad flows are combined.
object CombinedGamePadAdapter {
    /**
     * Delegates to BaseGameActivity.combineInputs, passing the four inputs unchanged and in the
     * same order.
     */
    suspend fun pairGamePadEvent(keys: Set<Int>, ports: ((InputDevice) -> Int), bindings: ((InputDevice) -> Map<KeyCode, MappedKey>), event: Triple<InputDevice, Int, Int>): Tuple4<Set<Int>, ((InputDevice) -> Int), ((InputDevice) -> Map<KeyCode, MappedKey>), Triple<InputDevice, Int, Int>> = BaseGameActivity.combineInputs(keys, ports, bindings, event)
}
