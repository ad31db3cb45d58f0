/*
 * Schedules and cancels background library jobs through WorkManager, with each job kind kept as
 * one unique chain named after its worker class. Core updates and library indexing are appended to
 * any chain already queued under the same name, and indexing also queues a CancelAllWork job in a
 * chain of its own.
 */
package work.scheduling

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import com.game.boy.shared.library.CancelAllWork
import com.game.boy.shared.library.CoreUpdateWork
import com.game.boy.shared.library.LibraryIndexWork

object WorkScheduler {

    /**
     * This value is both the tag added to each request and the unique work name, so
     * cancelCoreUpdate reaches every queued core update.
     */
    val coreUpdateTag = CoreUpdateWork::class.java.simpleName

    val libraryIndexTag = LibraryIndexWork::class.java.simpleName

    private val cancelAllTag = CancelAllWork::class.java.simpleName

    fun cancelCoreUpdate(applicationContext: Context) {
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag(coreUpdateTag)
    }

    fun cancelLibraryIndex(applicationContext: Context) {
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag(libraryIndexTag)
    }

    fun enqueueCoreUpdate(applicationContext: Context) {
        val request = OneTimeWorkRequest.Builder(CoreUpdateWork::class.java)
            .addTag(coreUpdateTag)
            .build()
        // APPEND_OR_REPLACE runs the new request after any queued one, or starts a new chain if
        // the existing one failed or was cancelled.
        WorkManager.getInstance(applicationContext).beginUniqueWork(
            coreUpdateTag,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        ).enqueue()
    }

    fun enqueueLibraryIndex(applicationContext: Context, event: String = "", value: String = "") {
        // An empty value falls back to AnalyticsEvent.changeFolder, while an empty event is stored
        // as it is.
        val data = Data.Builder()
            .putString(Analytics.fromEvent, event)
            .putString(AnalyticsScreen.action, value.ifEmpty { AnalyticsEvent.changeFolder })
            .build()
        val libraryIndexWork = OneTimeWorkRequest.Builder(LibraryIndexWork::class.java)
            .setInputData(data)
            .addTag(libraryIndexTag)
            .build()

        WorkManager.getInstance(applicationContext).beginUniqueWork(
            libraryIndexTag, ExistingWorkPolicy.APPEND_OR_REPLACE, libraryIndexWork
        ).enqueue()

        val cancelAllWork = OneTimeWorkRequest.Builder(CancelAllWork::class.java)
            .build()

        // This chain is separate from the indexing one, so nothing orders the two, and REPLACE
        // cancels any pending CancelAllWork first.
        WorkManager.getInstance(applicationContext).beginUniqueWork(
            cancelAllTag, ExistingWorkPolicy.REPLACE, cancelAllWork
        ).enqueue()
    }
}
