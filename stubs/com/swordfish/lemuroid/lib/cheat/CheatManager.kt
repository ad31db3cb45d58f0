// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the cheat list of
// each game, kept in a file per game and core.
package com.swordfish.lemuroid.lib.cheat

import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CheatManager(private val directoriesManager: DirectoriesManager) {

    /** The game's saved cheats, in their saved order; none when nothing was saved. */
    suspend fun getCheats(game: Game, coreID: CoreID): List<CheatCode> = withContext(Dispatchers.IO) {
        val file = getCheatsFile(game, coreID)
        if (!file.exists()) return@withContext emptyList()
        val array = JSONArray(file.readText())
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            CheatCode(item.getInt("id"), item.getString("name"), item.getBoolean("enabled"), item.getString("code"))
        }
    }

    /** Replaces the game's saved cheats with [cheats]. */
    suspend fun saveCheats(game: Game, coreID: CoreID, cheats: Array<CheatCode>) = withContext(Dispatchers.IO) {
        val array = JSONArray()
        cheats.forEach {
            array.put(JSONObject().put("id", it.id).put("name", it.name).put("enabled", it.enabled).put("code", it.code))
        }
        getCheatsFile(game, coreID).writeText(array.toString())
    }

    /** Stores [cheats] as the list applied to the running game, so it is there next time. */
    suspend fun applyCheats(game: Game, coreID: CoreID, cheats: Array<CheatCode>) = saveCheats(game, coreID, cheats)

    private fun getCheatsFile(game: Game, coreID: CoreID): File {
        val directory = File(directoriesManager.getCheatsDirectory(), coreID.coreName).apply { mkdirs() }
        return File(directory, "${game.fileName}.json")
    }
}
