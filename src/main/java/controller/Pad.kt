package controller

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import gamepad.PadBuilder
import gba.game.emulator.metaverse.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import te.TouchInput.MenuEvent

/**
 * A touch pad of the game screen: one button per key code of the [config] (labelled with the key's
 * name, drawn in the config's colour as the theme preview draws it) and, with [withMenu], the menu
 * button. Each element's id is its key code. Presses and releases
 * come out of [events]; the menu button's touches out of [menuEvents]. The app/pad effects drive it
 * by id: setActive presses or releases, release releases, moveTo and resetPosition send a direction.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class Pad(context: Context, config: PadBuilder.PadConfig, withMenu: Boolean) : LinearLayout(context) {

    /**
     * Button.action is KeyEvent.ACTION_DOWN or ACTION_UP, and keyCode is the element id.
     */
    sealed class Event {
        data class Button(val action: Int, val keyCode: Int) : Event()

        /** A stick position, each axis from -1 to 1 (0 is the centre). */
        data class Direction(val id: Int, val x: Float, val y: Float) : Event()
    }

    /**
     * Ids currently held; setActive emits only when this set changes.
     */
    private val pressed = mutableSetOf<Int>()
    /**
     * The extra buffer lets tryEmit return without suspending. If a slow collector lets it fill,
     * tryEmit returns false and the event is lost. With no collector, events are simply not kept.
     */
    private val eventsFlow = MutableSharedFlow<Event>(extraBufferCapacity = 64)
    private val menuEventsFlow = MutableSharedFlow<MenuEvent>(extraBufferCapacity = 8)

    init {
        orientation = VERTICAL
        config.keys.forEach { keyCode ->
            val button = Button(context)
            // For example, KEYCODE_BUTTON_A is labelled "A" and KEYCODE_DPAD_UP "UP".
            button.text = KeyEvent.keyCodeToString(keyCode).substringAfterLast('_')
            button.background = GradientDrawable().apply {
                // 8dp converted to pixels for this screen's density.
                cornerRadius = 8f * resources.displayMetrics.density
                setColor(config.colors.color())
            }
            button.setOnTouchListener { _, event -> onElementTouch(keyCode, event) }
            addView(button)
        }
        if (withMenu) {
            val menu = ImageButton(context)
            menu.setImageResource(R.drawable.ic_menu)
            // Returns whether the event was buffered; false leaves the rest of that gesture to the
            // view.
            menu.setOnTouchListener { _, event -> menuEventsFlow.tryEmit(MenuEvent(event.actionMasked)) }
            addView(menu)
        }
    }

    fun events(): SharedFlow<Event> = eventsFlow

    fun menuEvents(): SharedFlow<MenuEvent> = menuEventsFlow

    private fun onElementTouch(id: Int, event: MotionEvent): Boolean {
        // CANCEL also releases, so a gesture taken over by a parent does not leave the key held.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> setActive(id, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release(id)
        }
        // Consuming ACTION_DOWN is what makes the later UP or CANCEL of the same gesture arrive
        // here.
        return true
    }

    fun setActive(id: Int, active: Boolean) {
        // Parsed as active == (id in pressed). A repeat press or a release of an id that is not
        // held emits nothing.
        if (active == id in pressed) return
        if (active) pressed.add(id) else pressed.remove(id)
        eventsFlow.tryEmit(Event.Button(if (active) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, id))
    }

    fun release(id: Int) = setActive(id, false)

    /** Releases every pressed element, so no key stays held while the game is left. */
    fun releaseAll() = pressed.toList().forEach { release(it) }

    /** x and y are relative to the element, 0 to 1. */
    fun moveTo(id: Int, x: Float, y: Float) {
        // Maps 0..1 to -1..1: 0 becomes -1, 0.5 becomes 0 (centre), and 1 becomes 1.
        eventsFlow.tryEmit(Event.Direction(id, x * 2 - 1, y * 2 - 1))
    }

    /**
     * Sends the centre, a Direction of (0, 0).
     */
    fun resetPosition(id: Int) = moveTo(id, 0.5f, 0.5f)
}
