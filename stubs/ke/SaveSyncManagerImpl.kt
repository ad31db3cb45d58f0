// Stand-in for the save-sync provider (a cloud-drive service, not available here): save sync is reported as
// not supported, so the app offers no provider and syncs nothing.
package ke

import android.app.Activity
import android.content.Context
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager

class SaveSyncManagerImpl(context: Context, directoriesManager: DirectoriesManager) : SaveSyncManager {
    override fun isSupported(): Boolean = false
    override val saveSyncSettingsActivityClass: Class<out Activity>? = null
    override val providerName: String = ""
    override val signedInDescription: String = ""
    override val savesDescription: String = ""
    override val refreshDescription: String = ""
    override val supportsSync: Boolean = false
}
