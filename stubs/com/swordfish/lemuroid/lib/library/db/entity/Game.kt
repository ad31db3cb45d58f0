// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): a game of the
// library, one row per indexed ROM file.
package com.swordfish.lemuroid.lib.library.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * [systemId] is the system's database name; [lastPlayedAt] stays null until the game is first
 * loaded.
 */
@Entity(
    tableName = "games",
    indices = [Index(value = ["fileUri"], unique = true), Index("systemId"), Index("lastPlayedAt")],
)
data class Game(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val fileName: String,
    val fileUri: String,
    val title: String,
    val systemId: String,
    val coverFrontUrl: String? = null,
    val lastIndexedAt: Long,
    val lastPlayedAt: Long? = null,
    @ColumnInfo(defaultValue = "0")
    val isFavorite: Boolean = false,
) : Serializable
