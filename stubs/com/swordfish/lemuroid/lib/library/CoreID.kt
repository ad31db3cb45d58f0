// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the emulator cores
// the app runs, by name and library file.
package com.swordfish.lemuroid.lib.library

enum class CoreID(val coreName: String, val libretroFileName: String) {
    GAMBATTE("gambatte", "libgambatte_libretro_android.so"),
    MGBA("mgba", "libmgba_libretro_android.so"),
}
