package bindings

import android.content.Context
import android.content.Intent
import android.view.InputDevice
import android.view.KeyEvent
import controller.SettingsStore
import controller.forDevice
import input.KeyCode
import input.MappedKey

/**
 * Rebinds one gamepad button of one device: the intent names the device (EXTRA_DEVICE_ID) and the
 * button to bind (EXTRA_RETRO_KEY); the next key the device presses is stored for that button.
 */
class InputBindingUpdater(private val settings: SettingsStore, intent: Intent) {

    /**
     * A missing extra gives -1. A missing or unknown id leaves device null, and then handleKey
     * never consumes a key.
     */
    private val device: InputDevice? = InputDevice.getDevice(intent.getIntExtra(EXTRA_DEVICE_ID, -1))
    private val retroKey = intent.getIntExtra(EXTRA_RETRO_KEY, KeyEvent.KEYCODE_UNKNOWN)

    fun title(context: Context): String = device?.name ?: "Gamepad"

    fun message(context: Context): String =
        "Press the key for ${KeyEvent.keyCodeToString(retroKey).removePrefix("KEYCODE_")}"

    /**
     * Returns whether the key was consumed: a key the device supports is bound on its release.
     */
    fun handleKey(event: KeyEvent): Boolean {
        val device = device ?: return false
        val key = KeyCode(event.keyCode)
        // Keys from other devices, or ones this device lacks, go on to normal handling.
        if (event.deviceId != device.id || key !in device.forDevice().keyCodes) return false
        // The key down is consumed too, so the press reaches no other handler. The binding is
        // stored once, on release.
        if (event.action == KeyEvent.ACTION_UP) {
            settings.updateBinding(device, key, MappedKey(retroKey))
        }
        return true
    }

    companion object {
        const val EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID"
        const val EXTRA_RETRO_KEY = "EXTRA_RETRO_KEY"
    }
}
