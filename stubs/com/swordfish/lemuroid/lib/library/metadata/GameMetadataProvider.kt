// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): what the library
// asks about a ROM file while indexing it.
package com.swordfish.lemuroid.lib.library.metadata

import com.swordfish.lemuroid.lib.library.GameSystem
import java.io.File

/** [name] is the game's title, [thumbnail] the URL of its cover; either may be unknown. */
data class GameMetadata(val name: String?, val thumbnail: String?)

interface GameMetadataProvider {
    /** What is known of the game in [file] of [system], or null when nothing is. */
    suspend fun retrieveMetadata(file: File, system: GameSystem): GameMetadata?
}
