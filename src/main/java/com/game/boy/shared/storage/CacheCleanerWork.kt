package com.game.boy.shared.storage

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.settings.SettingsManager
import com.swordfish.lemuroid.lib.storage.cache.CacheCleaner
import java.io.File

/**
 * Deletes the oldest files of the app's cache directory until it fits the maximum cache size set
 * in the settings (the default limit when the setting is not a number).
 */
class CacheCleanerWork(
    private val settingsManager: SettingsManager,
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // A setting that does not parse as a whole number uses the default limit.
        val limit = settingsManager.getMaxCacheSize().toLongOrNull() ?: CacheCleaner.getDefaultCacheLimit()
        // Only files, oldest modification first; directories are left in place even when emptied.
        val files = applicationContext.cacheDir.walkBottomUp().filter(File::isFile).sortedBy(File::lastModified)
        var size = files.sumOf(File::length)
        for (file in files) {
            // For example, a limit of 100 with files of 40, 30 and 50 oldest first: the total of
            // 120 is over, so the 40 is deleted, 80 fits, and the loop stops.
            if (size <= limit) break
            size -= file.length()
            file.delete()
        }
        return Result.success()
    }
}
