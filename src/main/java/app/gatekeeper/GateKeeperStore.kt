package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory store of gatekeepers per application id.
 *
 * Initializes with an empty map.
 */
class GateKeeperStore {

    @JvmField
    val gateKeepersByApp: ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> =
        ConcurrentHashMap()

    /**
     * Returns a snapshot of the gatekeepers stored for [appId], or `null` if
     * none were stored.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? =
        gateKeepersByApp[appId]?.entries?.map { it.value }

    /**
     * Replaces the stored gatekeepers for [appId] with [gateKeepers].
     */
    fun setGateKeepers(appId: String, gateKeepers: List<GateKeeper>) {
        // A new map is filled and then swapped in whole, so readers see the old set or the new
        // one, never a half-built one. Duplicate names keep the last entry.
        val map = ConcurrentHashMap<String, GateKeeper>()
        gateKeepers.forEach { map[it.name] = it }
        gateKeepersByApp[appId] = map
    }
}
