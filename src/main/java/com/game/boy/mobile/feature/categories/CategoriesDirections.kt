/*
 * Describes the navigation step from the systems screen to the games screen, carrying system ids
 * and an optional system name. toGamesAction wraps both values in SystemsToGamesAction, which
 * exposes them as a Bundle under "system_ids" and "system_name" and compares and hashes like a
 * value.
 */
package com.game.boy.mobile.feature.categories

import android.os.Bundle
import androidx.navigation.NavDirections
import gba.game.emulator.metaverse.R

class CategoriesDirections {
companion object {
fun toGamesAction(
        systemIds: Array<String>,
        systemName: String?,
    ): NavDirections = SystemsToGamesAction(systemIds, systemName)
}

class SystemsToGamesAction(
    public val systemIds: Array<String>,
    public val systemName: String?,
) : NavDirections {
    public override val actionId: Int = R.id.action_navigation_systems_to_navigation_games

    /**
     * A fresh Bundle is built on every read, so edits to one returned Bundle never reach the
     * action or later reads.
     */
    public override val arguments: Bundle
        get() {
            val result = Bundle()
            result.putStringArray("system_ids", this.systemIds)
            result.putString("system_name", this.systemName)
            return result
        }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SystemsToGamesAction) return false

        // The id array is compared by reference, as a data class does
        if (systemIds != other.systemIds) return false
        if (systemName != other.systemName) return false

        return true
    }

    public override fun hashCode(): Int {
        // Hashing uses the array's content, so equal actions always hash alike; a null name adds
        // 0, giving 31 times the array's content hash.
        var result = systemIds.contentHashCode()
        result = 31 * result + (systemName?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String =
        "ActionNavigationSystemsToNavigationGames(systemIds=${systemIds.contentToString()}, systemName=$systemName)"
}
}
