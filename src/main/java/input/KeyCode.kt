package input

/**
 * An Android key code (KeyEvent.KEYCODE_*) as a type of its own, so key sets and bindings cannot be
 * mixed up with other ints.
 */
@JvmInline
value class KeyCode(val keyCode: Int)
