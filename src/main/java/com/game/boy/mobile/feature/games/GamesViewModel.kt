/*
 * Holds the system queries for the games screen and maps them to a live flow of matching games
 * from the DAO.
 */
package com.game.boy.mobile.feature.games

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import app.viewmodel.DialogViewModel

class GamesViewModel(retrogradeDb: RetrogradeDatabase) : DialogViewModel() {
    private val database = retrogradeDb
    /**
     * Starts empty, so games emits nothing until the fragment sets the queries.
     */
    val queries = MutableStateFlow<List<String>>(listOf())
    /**
     * flatMapLatest cancels the previous DAO flow when queries changes, so going from one entry to
     * two swaps selectBySystem for selectBySystems.
     */
    val games: Flow<List<Game>> = queries.flatMapLatest {
        // A single query uses the direct lookup, several use the batch lookup.
        when (it.size) {
            0 -> emptyFlow()
            1 -> database.gameDao().selectBySystem(it.first())
            else -> database.gameDao().selectBySystems(it)
        }
    }

    class GamesViewModelFactory(private val retrogradeDb: RetrogradeDatabase) :
        ViewModelProvider.Factory {
        /**
         * Returns a GamesViewModel for any requested class through an unchecked cast.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return GamesViewModel(retrogradeDb) as T
        }
    }
}
