/*
 * A WorkManager coroutine worker. It reads every game in the database and reduces them to distinct
 * system ids. It maps each id to its selected core's id and downloads those cores. Any exception
 * is logged, and the work asks to be retried.
 */
package com.game.boy.shared.library

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.swordfish.lemuroid.lib.core.CoreUpdater
import com.swordfish.lemuroid.lib.core.CoresSelection
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import timber.log.Timber

/**
 * Downloads the emulator cores that the systems of the games in the library run on.
 */
class CoreUpdateWork(
    private val retrogradeDatabase: RetrogradeDatabase,
    private val coreUpdater: CoreUpdater,
    private val coresSelection: CoresSelection,
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result =
        try {
            // distinct comes before the core lookup, so each system is resolved once. An empty
            // library gives an empty list.
            val coreIDs = retrogradeDatabase.gameDao().getAll()
                .map { it.systemId }
                .distinct()
                .map { coresSelection.getCoreConfigForSystem(GameSystem.findById(it)).coreID }
            coreUpdater.downloadCores(coreIDs)
            Result.success()
        } catch (e: Exception) {
            Timber.e(e, "Core update failed")
            // retry lets WorkManager run the work again later under its backoff policy.
            Result.retry()
        }
}
