package com.game.boy.shared.savesync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.settings.SettingsManager
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager

/**
 * Syncs the save files through the save-sync provider, when save sync is enabled and supported.
 */
class SaveSyncWork(
    private val saveSyncManager: SaveSyncManager,
    private val settingsManager: SettingsManager,
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // Sync turned off or unsupported counts as success, so WorkManager does not retry.
        if (!settingsManager.getSaveSyncEnabled() || !saveSyncManager.isSupported()) {
            return Result.success()
        }
        // A manager that is supported but cannot sync ends the run as failure, without calling
        // sync.
        if (!saveSyncManager.supportsSync) return Result.failure()
        saveSyncManager.sync()
        return Result.success()
    }

    companion object {
        /**
         * enqueue and disable must share this name, or disable would not cancel the work enqueue
         * made.
         */
        private val UNIQUE_WORK_ID: String = SaveSyncWork::class.java.simpleName

        /** Runs a sync once a network is available; a sync already waiting is kept. */
        fun enqueue(applicationContext: Context) {
            val request = OneTimeWorkRequestBuilder<SaveSyncWork>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, a sync already waiting or running stays and the new request is dropped.
            WorkManager.getInstance(applicationContext)
                .enqueueUniqueWork(UNIQUE_WORK_ID, ExistingWorkPolicy.KEEP, request)
        }

        /** Cancels a sync waiting or running. */
        fun disable(applicationContext: Context) {
            WorkManager.getInstance(applicationContext).cancelUniqueWork(UNIQUE_WORK_ID)
        }
    }
}
