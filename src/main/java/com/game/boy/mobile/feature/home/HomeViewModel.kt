/*
 * Exposes the database's game lists and the indexing state to the home screen as LiveData. The
 * favorite and all-games queries are flows turned into LiveData, while the recent query is
 * returned as the DAO gives it. The indexing state comes from WorkManager's work infos for the
 * library index tag.
 */
package com.game.boy.mobile.feature.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.swl.gopro.base_lib.utils.Event
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import work.scheduling.WorkScheduler

/**
 * The home lists (recent, favorite and all games) and whether a library index is running.
 */
class HomeViewModel(appContext: Context, retrogradeDb: RetrogradeDatabase) : ViewModel() {

    class Factory(private val appContext: Context, private val retrogradeDb: RetrogradeDatabase) :
        ViewModelProvider.Factory {
        /**
         * Returns a HomeViewModel whatever class is asked for, so this factory must only be used
         * for HomeViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HomeViewModel(appContext, retrogradeDb) as T
        }
    }

    private val recentGames = retrogradeDb.gameDao().selectRecent()
    private val favoriteGames = retrogradeDb.gameDao().selectFavorites().asLiveData()
    private val allGames = retrogradeDb.gameDao().selectAll().asLiveData()
    /**
     * Each change in the tagged work emits a new Event. It is true when any of that work is
     * RUNNING, and false when the work is only enqueued, finished or absent; an empty list gives
     * false.
     */
    private val indexingInProgress = WorkManager.getInstance(appContext)
        .getWorkInfosByTagLiveData(WorkScheduler.libraryIndexTag)
        .map { infos -> Event(infos.any { it.state == WorkInfo.State.RUNNING }) }

    fun recents(): LiveData<List<Game>> = recentGames

    fun favorites(): LiveData<List<Game>> = favoriteGames

    fun yourGame(): LiveData<List<Game>> = allGames

    fun indexing(): LiveData<Event<Boolean>> = indexingInProgress
}
