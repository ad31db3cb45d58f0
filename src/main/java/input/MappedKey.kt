package input

/**
 * The key a pressed key is bound to: the key code sent to the game view.
 */
data class MappedKey(val keyCode: Int)
