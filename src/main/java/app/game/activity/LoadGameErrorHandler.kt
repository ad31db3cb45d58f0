/*
 * Forwards a game loading failure to the activity together with its current game settings.
 */
package app.game.activity

import com.swordfish.lemuroid.lib.game.GameLoaderException

internal class LoadGameErrorHandler(
    private val activity: BaseGameActivity,
) {
    fun handle(error: Throwable) {
        // Precondition: the error must be a GameLoaderException, or this cast throws
        // ClassCastException.
        val loaderError = error as GameLoaderException
        activity.handleGameLoaderError(loaderError.error, activity.gameSettings())
    }
}
