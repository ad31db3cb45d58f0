// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): full-text search on
// game titles, with the callback and migration that create its search table.
package com.swordfish.lemuroid.lib.library.db.dao

import androidx.room.Dao
import androidx.room.RawQuery
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQuery
import com.swordfish.lemuroid.lib.library.db.entity.Game

/**
 * The search table is an FTS4 index of the games' titles, kept in step with the games table by
 * triggers.
 */
@Dao
abstract class GameSearchDao {

    @RawQuery
    protected abstract suspend fun rawSearch(query: SupportSQLiteQuery): List<Game>

    /** Games whose title matches [query], in full-text query syntax. */
    suspend fun search(query: String): List<Game> = rawSearch(
        SimpleSQLiteQuery(
            "SELECT games.* FROM fts_games JOIN games ON games.id = fts_games.docid WHERE fts_games MATCH ?",
            arrayOf(query),
        ),
    )

    companion object {
        val CALLBACK = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                createSearchTable(db)
            }
        }

        val MIGRATION = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createSearchTable(db)
                db.execSQL("INSERT INTO fts_games(docid, title) SELECT id, title FROM games")
            }
        }

        private fun createSearchTable(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS fts_games USING FTS4(content='games', title)")
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS games_bu BEFORE UPDATE ON games BEGIN " +
                    "DELETE FROM fts_games WHERE docid = old.id; END",
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS games_bd BEFORE DELETE ON games BEGIN " +
                    "DELETE FROM fts_games WHERE docid = old.id; END",
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS games_au AFTER UPDATE ON games BEGIN " +
                    "INSERT INTO fts_games(docid, title) VALUES (new.id, new.title); END",
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS games_ai AFTER INSERT ON games BEGIN " +
                    "INSERT INTO fts_games(docid, title) VALUES (new.id, new.title); END",
            )
        }
    }
}
