package sync

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.swl.gopro.base_lib.utils.Event
import scheduling.SyncWorkObserver

/**
 * Whether a save sync is running, for screens that show its progress.
 */
class SaveSyncStatusViewModel(private val context: Context) {
    class Status(val isVisible: Boolean)

    fun statusEvents(): LiveData<Event<Status>> =
        SyncWorkObserver(context).events.map { Event(Status(it.content.inProgress)) }
}
