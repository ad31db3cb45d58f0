// Stand-in for LibretroDroid (an emulator core and renderer, not rebuilt here): a plain view that takes
// the ROM and core from its data, reports frames and errors, keeps the input it is sent and keeps its
// state and save RAM as bytes.
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The game starts when the view is attached to a window. Its only progress is the number of key
 * presses it has seen, which its save RAM and states hold. A missing or empty ROM, or one whose
 * header checksum is wrong, fails with [ERROR_LOAD_GAME]. Events and errors are replayed to late
 * collectors, as a running view renders frames all the time.
 */
class GLRetroView(context: Context, val data: GLRetroViewData) : View(context) {

    sealed class GLRetroEvents {
        object SurfaceCreated : GLRetroEvents()
        object FrameRendered : GLRetroEvents()
    }

    data class KeyInput(val action: Int, val keyCode: Int, val port: Int)

    data class MotionInput(val source: Int, val xAxis: Float, val yAxis: Float, val port: Int)

    private val events = MutableSharedFlow<GLRetroEvents>(1, 0, BufferOverflow.DROP_OLDEST)
    private val errors = MutableSharedFlow<Int>(1, 0, BufferOverflow.DROP_OLDEST)
    private val appliedCheats = mutableMapOf<Int, Pair<Boolean, String>>()
    private var romChecksum = 0L
    private var progress = 0
    private var running = false

    /** The last key event sent, or null. */
    var lastKeyEvent: KeyInput? = null
        private set

    /** The last motion event sent, or null. */
    var lastMotionEvent: MotionInput? = null
        private set

    /** The cheats set, by index: whether each is on, and its code. */
    val cheats: Map<Int, Pair<Boolean, String>> get() = appliedCheats

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) return
        val rom = data.gameFilePath?.let { File(it) }?.takeIf { it.isFile }?.readBytes()
        when {
            data.coreFilePath.isNullOrEmpty() -> errors.tryEmit(ERROR_LOAD_LIBRARY)
            rom == null || !isValidRom(rom, File(data.gameFilePath!!).extension.lowercase()) -> errors.tryEmit(ERROR_LOAD_GAME)
            else -> {
                romChecksum = CRC32().apply { update(rom) }.value
                progress = data.saveRAMState?.takeIf { it.size == 4 }?.let { ByteBuffer.wrap(it).int } ?: 0
                running = true
                events.tryEmit(GLRetroEvents.SurfaceCreated)
                events.tryEmit(GLRetroEvents.FrameRendered)
            }
        }
    }

    fun getGLRetroEvents(): Flow<GLRetroEvents> = events

    fun getGLRetroErrors(): Flow<Int> = errors

    fun sendKeyEvent(action: Int, keyCode: Int, port: Int = 0) {
        lastKeyEvent = KeyInput(action, keyCode, port)
        if (running && action == KeyEvent.ACTION_DOWN) progress++
    }

    /**
     * Only recorded here; LibretroDroid passes motion input to the core.
     */
    fun sendMotionEvent(source: Int, xAxis: Float, yAxis: Float, port: Int = 0) {
        lastMotionEvent = MotionInput(source, xAxis, yAxis, port)
    }

    /**
     * A fixed 16 bytes here (magic, ROM CRC32, press count), unlike a real core's state.
     */
    fun serializeState(): ByteArray = ByteBuffer.allocate(16).putInt(STATE_MAGIC).putLong(romChecksum).putInt(progress).array()

    /** Loads a state written by [serializeState] for the same ROM; returns false for any other. */
    fun unserializeState(state: ByteArray): Boolean {
        val buffer = ByteBuffer.wrap(state)
        if (state.size != 16 || buffer.int != STATE_MAGIC || buffer.long != romChecksum) return false
        progress = buffer.int
        return true
    }

    /**
     * Four bytes of press count here, not a real core's save RAM.
     */
    fun serializeSRAM(): ByteArray = ByteBuffer.allocate(4).putInt(progress).array()

    /** Keeps the cheat; a blank code or one with other than hex digits and separators fails with [ERROR_CHEAT]. */
    fun setCheat(index: Int, enable: Boolean, code: String) {
        if (code.isBlank() || !code.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' || it in " +-:\n" }) {
            errors.tryEmit(ERROR_CHEAT)
            return
        }
        appliedCheats[index] = enable to code
    }

    /** A blank picture of [size] pixels square. */
    fun takeScreenshot(size: Int): Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

    private fun isValidRom(rom: ByteArray, extension: String): Boolean = when (extension) {
        "gba" -> rom.size >= 0xC0 && ((0xA0..0xBC).fold(0) { sum, i -> sum - rom[i] } - 0x19 and 0xFF) == (rom[0xBD].toInt() and 0xFF)
        "gb", "gbc" -> rom.size >= 0x150 && ((0x134..0x14C).fold(0) { sum, i -> sum - rom[i] - 1 } and 0xFF) == (rom[0x14D].toInt() and 0xFF)
        else -> rom.isNotEmpty()
    }

    companion object {
        const val MOTION_SOURCE_DPAD = 0
        const val MOTION_SOURCE_ANALOG_LEFT = 1
        const val MOTION_SOURCE_ANALOG_RIGHT = 2

        const val ERROR_LOAD_LIBRARY = 0
        const val ERROR_LOAD_GAME = 1
        const val ERROR_GL_NOT_COMPATIBLE = 2
        const val ERROR_SERIALIZATION = 3
        const val ERROR_CHEAT = 4
        const val ERROR_GENERIC = -1

        private const val STATE_MAGIC = 0x4C524453
    }
}
