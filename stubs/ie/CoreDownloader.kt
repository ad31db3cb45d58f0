// Stand-in for the emulator-core downloader (the libretro cores and the server they come from are not
// available): the stand-in core (GLRetroView) runs without core files, so nothing is fetched; the cores
// directory is only made ready.
package ie

import com.swordfish.lemuroid.lib.core.CoreUpdater
import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import retrofit2.Retrofit

class CoreDownloader(private val directoriesManager: DirectoriesManager, retrofit: Retrofit) : CoreUpdater {

    override suspend fun downloadCores(coreIDs: List<CoreID>) {
        directoriesManager.getCoresDirectory().mkdirs()
    }
}
