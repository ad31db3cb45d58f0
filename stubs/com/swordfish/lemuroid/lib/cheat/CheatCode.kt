// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): a cheat code of a
// game, with whether it is on.
package com.swordfish.lemuroid.lib.cheat

import java.io.Serializable

/**
 * Callers name the on/off flag both [enabled] and [isChecked], so [copy] takes either name.
 */
class CheatCode(val id: Int, val name: String, val enabled: Boolean, val code: String) : Serializable {

    val isChecked: Boolean get() = enabled

    /** A copy with the given fields changed; [enabled] defaults to [isChecked]. */
    fun copy(
        id: Int = this.id,
        name: String = this.name,
        isChecked: Boolean = this.enabled,
        code: String = this.code,
        enabled: Boolean = isChecked,
    ): CheatCode = CheatCode(id, name, enabled, code)
}
