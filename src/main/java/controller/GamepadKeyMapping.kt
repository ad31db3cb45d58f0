/*
 * Declares how gamepad key events are treated by implementing KeyMapping. keyMap turns a few
 * incoming Android key codes into shoulder-trigger codes. keyCodes is the set built by KeyCodes.of
 * from the face, shoulder, thumb, numbered and mode buttons plus BACK.
 */
package controller

import android.view.KeyEvent
import input.KeyCodes

object GamepadKeyMapping : KeyMapping {
    /**
     * Keys are received codes and values are what they become: centre and star turn into L2, up
     * and pound turn into R2, so two inputs share each target.
     */
    override val keyMap = mapOf(
        KeyEvent.KEYCODE_DPAD_CENTER to KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_DPAD_UP to KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_STAR to KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_POUND to KeyEvent.KEYCODE_BUTTON_R2
    )

    /**
     * Both keyMap targets, L2 and R2, are listed here too.
     */
    override val keyCodes = KeyCodes.of(
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR,
        KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BUTTON_1,
        KeyEvent.KEYCODE_BUTTON_2,
        KeyEvent.KEYCODE_BUTTON_3,
        KeyEvent.KEYCODE_BUTTON_4,
        KeyEvent.KEYCODE_BUTTON_5,
        KeyEvent.KEYCODE_BUTTON_6,
        KeyEvent.KEYCODE_BUTTON_7,
        KeyEvent.KEYCODE_BUTTON_8,
        KeyEvent.KEYCODE_BUTTON_9,
        KeyEvent.KEYCODE_BUTTON_10,
        KeyEvent.KEYCODE_BUTTON_11,
        KeyEvent.KEYCODE_BUTTON_12,
        KeyEvent.KEYCODE_BUTTON_13,
        KeyEvent.KEYCODE_BUTTON_14,
        KeyEvent.KEYCODE_BUTTON_15,
        KeyEvent.KEYCODE_BUTTON_16,
        KeyEvent.KEYCODE_BUTTON_MODE,
        KeyEvent.KEYCODE_BACK
    )
}
