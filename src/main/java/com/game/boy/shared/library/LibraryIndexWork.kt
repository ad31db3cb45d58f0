package com.game.boy.shared.library

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tracking.Analytics
import app.utils.CountWrapper
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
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
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result =
        try {
            // The main screen reports the games found once indexing is done.
            Analytics.post(CountWrapper(lemuroidLibrary.indexLibrary()))
            WorkScheduler.enqueueCoreUpdate(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Timber.e(e, "Library indexing failed")
            Result.failure()
        }
}
