package gamepad

import android.view.KeyEvent
import app.input.PressMode
import padconfig.PadColors

/**
 * The keys of each half of the handheld's pad, with the colours of a pad layout.
 */
object PadBuilder {
    enum class Button(val keys: List<Int>) {
        GBA_LEFT(
            listOf(
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT,
            ),
        ),
        GBA_RIGHT(
            listOf(
                KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_START,
            ),
        ),
    }

    class PadConfig(val keys: List<Int>, val pressMode: PressMode, val colors: PadColors)

    fun buildPad(button: Button, pressMode: PressMode, layout: PadLayoutFactory.PadLayout): PadConfig =
        PadConfig(button.keys, pressMode, layout.colors())
}
