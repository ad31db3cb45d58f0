package app.game.activity

import android.app.Activity
import android.content.Intent
import app.settings.SettingsManager
import com.game.boy.mobile.feature.game.GameActivity
import com.swordfish.lemuroid.lib.core.CoresSelection
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.db.entity.Game
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Starts a game: finds the core config of the game's system and opens [GameActivity] for result
 * (request 1001, which MainActivity hands to the library index) with the game, the config and
 * whether to restore the autosave.
 */
class LibraryConfig(
    private val coresSelection: CoresSelection,
    private val settingsManager: SettingsManager,
) {
    fun launchGame(activity: Activity, game: Game, loadSave: Boolean, useLeanback: Boolean) {
        // On the main thread, where startActivityForResult is called.
        GlobalScope.launch(Dispatchers.Main) {
            val system = GameSystem.findById(game.systemId)
            val coreConfig = coresSelection.getCoreConfigForSystem(system)
            val intent = Intent(activity, GameActivity::class.java)
                .putExtra(BaseGameActivity.EXTRA_GAME, game)
                .putExtra(BaseGameActivity.EXTRA_SYSTEM_CORE_CONFIG, coreConfig)
                .putExtra(BaseGameActivity.EXTRA_LOAD_SAVE, loadSave && settingsManager.getAutosave())
                .putExtra(BaseGameActivity.EXTRA_LEANBACK, useLeanback)
            activity.startActivityForResult(intent, REQUEST_PLAY_GAME)
        }
    }

    companion object {
        const val REQUEST_PLAY_GAME = 1001
    }
}
