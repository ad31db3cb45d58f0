package com.game.boy.shared.library

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tracking.Analytics
import app.utils.CountWrapper
import androidx.lifecycle.asFlow
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import work.scheduling.WorkScheduler

/**
 * Indexes the ROM files of the game folders into the game database. Scheduled by WorkScheduler
 * after a file is imported or the folder changes; its input names the event that asked for it.
 * The cores of the systems indexed are then updated (CoreUpdateWork).
 */
class LibraryIndexWork(
    context: Context,
    private val lemuroidLibrary: LemuroidLibrary,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams), KoinComponent {

    /**
     * Injected through Koin rather than the constructor.
     */
    private val retrogradeDb: RetrogradeDatabase by inject()

    override suspend fun doWork(): Result =
        try {
            // The main screen reports the games found once indexing is done, counting its list of
            // new games, which follows the database on the main thread: the report waits for a
            // read of that list there, so the list holds the games the index added.
            val added = lemuroidLibrary.indexLibrary()
            withContext(Dispatchers.Main) { retrogradeDb.gameDao().selectNew().asFlow().first() }
            // Posted only after the main-thread read above, and only when indexing did not throw.
            Analytics.post(CountWrapper(added))
            // Cores are updated only after a successful index, so they follow the systems now in
            // the database.
            WorkScheduler.enqueueCoreUpdate(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Timber.e(e, "Library indexing failed")
            // A failure is not retried; no count is posted and no core update is enqueued.
            Result.failure()
        }
}
