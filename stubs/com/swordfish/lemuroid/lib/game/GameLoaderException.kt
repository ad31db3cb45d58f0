// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): why a game could not
// be loaded or run.
package com.swordfish.lemuroid.lib.game

enum class GameLoaderError {
    GL_INCOMPATIBLE,
    LOAD_CORE,
    LOAD_GAME,
    MISSING_BIOS,
    SAVES,
    GENERIC,
}

class GameLoaderException(val error: GameLoaderError, cause: Throwable? = null) : RuntimeException(error.name, cause)
