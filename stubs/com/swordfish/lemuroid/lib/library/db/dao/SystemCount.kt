// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the number of games
// of one system.
package com.swordfish.lemuroid.lib.library.db.dao

data class SystemCount(val systemId: String, val count: Int) {

    /** Same as [systemId]; the name callers use. */
    fun a(): String = systemId

    /** Same as [count]; the name callers use. */
    fun b(): Int = count
}
