package controller

import input.KeyCode

/**
 * Mapping without any keys, used when the device is neither a gamepad nor a keyboard.
 */
object EmptyKeyMapping : KeyMapping {
    /**
     * Getters return fresh empty collections, so callers never see any key.
     */
    override val keyMap: Map<Int, Int>
        get() = emptyMap()
    override val keyCodes: Set<KeyCode>
        get() = emptySet()
}
