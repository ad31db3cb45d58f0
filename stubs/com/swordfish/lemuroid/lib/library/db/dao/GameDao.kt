// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the queries the game
// lists and the library indexing run on the games table.
package com.swordfish.lemuroid.lib.library.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.swordfish.lemuroid.lib.library.db.entity.Game
import kotlinx.coroutines.flow.Flow

/**
 * "New" games are those never played, "recent" ones those played at least once, so the two lists
 * never share a game.
 */
@Dao
abstract class GameDao {

    @Query("SELECT * FROM games ORDER BY title ASC")
    abstract fun selectAll(): Flow<List<Game>>

    @Query("SELECT * FROM games WHERE lastPlayedAt IS NULL ORDER BY lastIndexedAt DESC, title ASC")
    abstract fun selectNew(): LiveData<List<Game>>

    @Query("SELECT * FROM games WHERE lastPlayedAt IS NOT NULL ORDER BY lastPlayedAt DESC")
    abstract fun selectRecent(): LiveData<List<Game>>

    @Query("SELECT * FROM games WHERE isFavorite = 1 ORDER BY title ASC")
    abstract fun selectFavorites(): Flow<List<Game>>

    @Query("SELECT COUNT(*) FROM games")
    abstract fun selectCount(): LiveData<Int>

    @Query("SELECT systemId, COUNT(*) AS count FROM games GROUP BY systemId")
    abstract fun selectSystemsWithCount(): Flow<List<SystemCount>>

    @Query("SELECT * FROM games WHERE systemId = :systemId ORDER BY title ASC")
    abstract fun selectBySystem(systemId: String): Flow<List<Game>>

    @Query("SELECT * FROM games WHERE systemId IN (:systemIds) ORDER BY title ASC")
    abstract fun selectBySystems(systemIds: List<String>): Flow<List<Game>>

    @Query("SELECT * FROM games ORDER BY title ASC")
    abstract suspend fun getAll(): List<Game>

    @Query("SELECT * FROM games WHERE fileUri = :fileUri")
    abstract suspend fun selectByFileUri(fileUri: String): Game?

    /** Removes the games a library index did not find again. */
    @Query("DELETE FROM games WHERE lastIndexedAt < :lastIndexedAt")
    abstract suspend fun deleteIndexedBefore(lastIndexedAt: Long)

    @Query("DELETE FROM games WHERE id = :id")
    abstract suspend fun remove(id: Int)

    @Insert
    abstract suspend fun insert(game: Game)

    @Update
    abstract suspend fun update(game: Game)
}
