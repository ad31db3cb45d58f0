// Stand-in for the save-sync provider (a cloud drive behind a sign-in, not available here): the "drive" is a folder in
// the app's own storage, always signed in; a sync copies each save and state file that is newer on one side to the other.
package ke

import android.app.Activity
import android.content.Context
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File

class SaveSyncManagerImpl(context: Context, private val directoriesManager: DirectoriesManager) : SaveSyncManager {
    private val drive = File(context.filesDir, "save-sync")

    override fun isSupported(): Boolean = true
    override val saveSyncSettingsActivityClass: Class<out Activity> = SaveSyncSettingsActivity::class.java
    override val providerName: String = "local folder"
    override val signedInDescription: String = drive.path
    override val savesDescription: String = "saves and states"
    override val refreshDescription: String = "Copies the newer saves both ways"
    override val supportsSync: Boolean = true

    override suspend fun sync() {
        for (local in listOf(directoriesManager.getSavesDirectory(), directoriesManager.getStatesDirectory())) {
            val remote = File(drive, local.name)
            copyNewer(local, remote)
            copyNewer(remote, local)
        }
    }

    private fun copyNewer(from: File, to: File) = from.walkTopDown().filter { it.isFile }.forEach { file ->
        val target = File(to, file.relativeTo(from).path)
        if (target.lastModified() < file.lastModified()) {
            file.copyTo(target, overwrite = true).setLastModified(file.lastModified())
        }
    }
}
