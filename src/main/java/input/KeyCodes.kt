package input

/**
 * Builds the key sets of the key mappings.
 */
object KeyCodes {
    fun of(vararg keyCodes: Int): Set<KeyCode> = keyCodes.map { KeyCode(it) }.toSet()
}
