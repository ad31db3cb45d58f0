package controller

import android.content.Context
import android.content.SharedPreferences
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import input.InputKeysHolder
import input.KeyCode
import input.MappedKey
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * The input devices of the game screen and their settings: the connected gamepads (which hide the
 * touch pads), the port of each, the key bindings (defaults from the device's key mapping, changes
 * stored in the shared preferences) and the keys that open the game menu.
 */
class SettingsStore(private val context: Context, private val sharedPreferences: SharedPreferences) {

    private val bindingsChanged = MutableStateFlow(0)

    /**
     * The connected physical gamepads, again each time one is added, removed or changed.
     */
    fun getEnabledInputsObservable(): Flow<List<InputDevice>> = callbackFlow {
        val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
        val listener = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) { trySend(gamePads()) }
            override fun onInputDeviceRemoved(deviceId: Int) { trySend(gamePads()) }
            override fun onInputDeviceChanged(deviceId: Int) { trySend(gamePads()) }
        }
        trySend(gamePads())
        inputManager.registerInputDeviceListener(listener, Handler(Looper.getMainLooper()))
        awaitClose { inputManager.unregisterInputDeviceListener(listener) }
    }

    /**
     * Gamepads get ports in connection order; any other device plays on port 0.
     */
    fun getGamePadPortMapperObservable(): Flow<(InputDevice) -> Int> =
        getEnabledInputsObservable().map { pads ->
            { device -> pads.indexOfFirst { it.id == device.id }.coerceAtLeast(0) }
        }

    fun getInputBindingsObservable(): Flow<(InputDevice) -> Map<KeyCode, MappedKey>> =
        bindingsChanged.map { { device -> bindingsOf(device) } }

    /**
     * Both thumb sticks pressed together open the menu, on every device.
     */
    fun getInputMenuShortCutObservable(): Flow<InputKeysHolder?> =
        bindingsChanged.combine(getEnabledInputsObservable()) { _, _ ->
            InputKeysHolder(setOf(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR))
        }

    fun bindingsOf(device: InputDevice): Map<KeyCode, MappedKey> =
        device.forDevice().keyCodes.associateWith { key ->
            val default = KEYBOARD_DEFAULTS[key.keyCode] ?: key.keyCode
            MappedKey(sharedPreferences.getInt(bindingKey(device, key), default))
        }

    fun updateBinding(device: InputDevice, key: KeyCode, mappedKey: MappedKey) {
        sharedPreferences.edit().putInt(bindingKey(device, key), mappedKey.keyCode).apply()
        bindingsChanged.value = bindingsChanged.value + 1
    }

    private fun bindingKey(device: InputDevice, key: KeyCode) =
        "input_binding_${device.descriptor}_${key.keyCode}"

    private fun gamePads(): List<InputDevice> = InputDevice.getDeviceIds().toList()
        .mapNotNull { InputDevice.getDevice(it) }
        .filter { !it.isVirtual && it.forDevice() == GamepadKeyMapping }

    companion object {
        /** Letter keys of a keyboard bound to gamepad buttons until the user rebinds them. */
        private val KEYBOARD_DEFAULTS = mapOf(
            KeyEvent.KEYCODE_Z to KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_X to KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_A to KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_S to KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_Q to KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_W to KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_ENTER to KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_SPACE to KeyEvent.KEYCODE_BUTTON_SELECT
        )
    }
}
