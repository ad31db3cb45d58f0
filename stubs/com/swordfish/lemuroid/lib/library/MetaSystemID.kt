// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the systems as the
// app's category screens show them.
package com.swordfish.lemuroid.lib.library

import gba.game.emulator.metaverse.R

enum class MetaSystemID(val titleResId: Int, val imageResId: Int, val systemIDs: List<SystemID>) {
    GB(R.string.game_system_title_gb, R.drawable.game_system_gb, listOf(SystemID.GB)),
    GBC(R.string.game_system_title_gbc, R.drawable.game_system_gbc, listOf(SystemID.GBC)),
    GBA(R.string.game_system_title_gba, R.drawable.game_system_gba, listOf(SystemID.GBA)),
    ;
}

/** The meta system [system] belongs to. */
fun metaSystemOf(system: GameSystem): MetaSystemID = MetaSystemID.values().first { system.id in it.systemIDs }
