/*
 * Empties the shared set of key codes in place, so any other holder of the same set sees it empty.
 */
package app.game.activity

internal class ClearGamePadKeysHandler(
    private val keys: MutableSet<Int>,
) {
    fun handle() {
        keys.clear()
    }
}
