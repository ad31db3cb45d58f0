/*
 * Exposes game lists from the library database for a see-all screen. There are three lists: all
 * games, new and recent games merged into one stream, and favourites. The factory builds the view
 * model around the given database.
 */
package com.game.boy.mobile.feature.see_all

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import pc.combineLatest
import app.viewmodel.DialogViewModel

class GameListViewModel(retrogradeDb: RetrogradeDatabase) : DialogViewModel() {

    class GameListViewModelFactory(private val database: RetrogradeDatabase) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always returns a GameListViewModel, whatever modelClass is asked for, cast to T.
            return GameListViewModel(database) as T
        }
    }

    val allGames = retrogradeDb.gameDao().selectAll()

    /**
     * Each time either query emits, the list is rebuilt with new games first and recent games
     * after. A game found in both appears twice.
     */
    val combinedGames = combineLatest(
        retrogradeDb.gameDao().selectNew(),
        retrogradeDb.gameDao().selectRecent()
    ) { newGames, recentGames ->
        val combinedGames = arrayListOf<Game>()
        combinedGames.addAll(newGames)
        combinedGames.addAll(recentGames)
        return@combineLatest combinedGames
    }.asFlow()

    val favoriteGames = retrogradeDb.gameDao().selectFavorites()
}
