package controller

import android.view.KeyEvent
import input.KeyCodes

/**
 * Keyboards: no trigger axes, so keyMap is empty. keyCodes holds the arrows, the letter keys that
 * SettingsStore binds to gamepad buttons by default, and the gamepad button codes a keyboard may send.
 */
object KeyboardKeyMapping : KeyMapping {
    override val keyMap: Map<Int, Int> = emptyMap()

    /**
     * The letter keys must stay in step with SettingsStore's default bindings. The KEYCODE_BUTTON
     * entries cover keyboards that send gamepad codes.
     */
    override val keyCodes = KeyCodes.of(
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_Z,
        KeyEvent.KEYCODE_X,
        KeyEvent.KEYCODE_A,
        KeyEvent.KEYCODE_S,
        KeyEvent.KEYCODE_Q,
        KeyEvent.KEYCODE_W,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_SELECT
    )
}
