// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the game library
// database.
package com.swordfish.lemuroid.lib.library.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.swordfish.lemuroid.lib.library.db.dao.GameDao
import com.swordfish.lemuroid.lib.library.db.dao.GameSearchDao
import com.swordfish.lemuroid.lib.library.db.entity.Game

@Database(entities = [Game::class], version = 3, exportSchema = false)
abstract class RetrogradeDatabase : RoomDatabase() {

    abstract fun gameDao(): GameDao

    abstract fun gameSearchDao(): GameSearchDao
}
