// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the number of games
// of one system.
package com.swordfish.lemuroid.lib.library.db.dao

data class SystemCount(val systemId: String, val count: Int)
