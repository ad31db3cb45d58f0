package converters

import com.swordfish.lemuroid.lib.cheat.CheatCode

/**
 * The cheat list as the RESULT_SET_CHEAT_CODE extra BaseGameActivity reads.
 */
fun List<CheatCode>.toIntentExtra(): ArrayList<CheatCode> = ArrayList(this)
