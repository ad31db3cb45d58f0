package scheduling

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.game.boy.shared.savesync.SaveSyncWork
import com.swl.gopro.base_lib.utils.Event

/**
 * Follows the save-sync work: whether a sync is queued or running, and whether one succeeded or
 * failed.
 */
class SyncWorkObserver(context: Context) {
    data class SyncState(val inProgress: Boolean, val success: Boolean, val failed: Boolean = false)

    val events: LiveData<Event<SyncState>> = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWorkLiveData(SaveSyncWork::class.java.simpleName)
        .map { infos ->
            Event(
                SyncState(
                    infos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED },
                    infos.any { it.state == WorkInfo.State.SUCCEEDED },
                    infos.any { it.state == WorkInfo.State.FAILED },
                ),
            )
        }
}
