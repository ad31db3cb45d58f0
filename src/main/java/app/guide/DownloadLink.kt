package app.guide

import androidx.annotation.DrawableRes
import gba.game.emulator.metaverse.R

/**
 * Each entry pairs a site name with a drawable resource. The ids follow declaration order from 0
 * to 5; the last entry, with no image, is the tile that opens the full list.
 */
enum class DownloadLink(
    val id: Int? = 0, val nameLink: String, @param:DrawableRes @field:DrawableRes
    val image: Int? = 0
) {
    EmulatorGame(0, "emulatorgames.net", R.drawable.image_link_emulatorgames),
    WowRooms(1, "wowroms.com", R.drawable.image_link_wowrooms),
    Retrostic(2, "retrostic.com", R.drawable.image_link_retrostic),
    RomsPuse(3, "romspure.cc", R.drawable.image_link_romspuse),
    Gamulator(4, "gamulator.com", R.drawable.image_link_gameulator),
    More(5, "More sites", null);

    val label: String get() = nameLink

    val iconRes: Int? get() = image

    val badgeRes: Int? get() = image
}
