/*
 * Carries out game actions for the UI: favorite changes and deletions are written to the database
 * on GlobalScope coroutines, and launches go through LibraryConfig using the current MainContract
 * activity. That activity comes from lifecycle callbacks registered on construction, which replace
 * it each time a MainContract activity resumes. Launches do nothing while no activity is known,
 * and show a busy toast instead while it is scanning.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.game.activity.LibraryConfig
import app.main.MainContract
import app.shortcuts.ServiceClient
import android.widget.Toast
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import gba.game.emulator.metaverse.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GameInteractor(
        application: Application,
        private val retrogradeDb: RetrogradeDatabase,
        val useLeanback: Boolean,
        private val gameLauncher: LibraryConfig,
        private val shortcutsGenerator: ServiceClient,
        private var currentActivity: MainContract? = null
) {

    init {

        // The registration lasts as long as the application, so one instance keeps tracking across
        // activity changes.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                // Other activities leave the previous value in place, and no callback resets it,
                // so the field holds the last resumed MainContract.
                if (activity is MainContract)
                    currentActivity = activity
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}
        })
    }

    fun toggleFavorite(game: Game, isFavorite: Boolean) {
        // The write is not tied to any lifecycle, and the caller gets no completion or error
        // signal.
        GlobalScope.launch {
            // Only isFavorite changes; update writes the whole copy, so every other column takes
            // the values of the passed-in game.
            val newGame = game.copy(isFavorite = isFavorite)
            retrogradeDb.gameDao().update(newGame)
        }
    }

    fun resumeGame(game: Game) {
        // Comparing with true makes a null activity count as not scanning.
        if (currentActivity?.isScanning() == true) {
            currentActivity?.activity?.let { Toast.makeText(it, R.string.game_interactory_busy, Toast.LENGTH_SHORT).show() }
            return
        }
        // The third argument is true here and false in launchGame; the fourth is false in both.
        currentActivity?.activity?.let { gameLauncher.launchGame(it, game, true, false) }
    }

    fun launchGame(game: Game) {
        if (currentActivity?.isScanning() == true) {
            currentActivity?.activity?.let { Toast.makeText(it, R.string.game_interactory_busy, Toast.LENGTH_SHORT).show() }
            return
        }
        currentActivity?.activity?.let { gameLauncher.launchGame(it, game, false, false) }
    }

    fun deleteGame(game: Game) {
        GlobalScope.launch {
            // Removal uses only the game id, so the rest of the passed game is ignored.
            retrogradeDb.gameDao().remove(game.id)
        }
    }

    fun supportsShortcuts() = shortcutsGenerator.isSupported()
}
