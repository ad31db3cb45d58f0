package input

/**
 * The keys that, held together, open the game menu.
 */
class InputKeysHolder(private val keys: Set<Int>) {
    fun getKeys(): Set<Int> = keys
}
