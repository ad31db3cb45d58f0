package le

import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.metadata.GameMetadata
import com.swordfish.lemuroid.lib.library.metadata.GameMetadataProvider
import java.io.File

/**
 * Names each indexed game after its ROM file (the file name without its extension). There is no
 * game database to look titles or covers up in, so no thumbnail is given.
 */
class DefaultGameMetadataProvider : GameMetadataProvider {
    override suspend fun retrieveMetadata(file: File, system: GameSystem): GameMetadata =
        GameMetadata(name = file.nameWithoutExtension, thumbnail = null)
}
