@file:JvmName("KeyMappingResolver")

package controller

import android.view.InputDevice

/**
 * Picks the key mapping for an input device: gamepads first, then keyboards,
 * otherwise the empty mapping.
 */
fun InputDevice?.forDevice(): KeyMapping {
    // Gamepad is checked before keyboard because a device can report both sources; the whole
    // source bit mask must be set, not just any shared bit.
    return when {
        this == null -> EmptyKeyMapping
        (this.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD -> GamepadKeyMapping
        (this.sources and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD -> KeyboardKeyMapping
        else -> EmptyKeyMapping
    }
}
