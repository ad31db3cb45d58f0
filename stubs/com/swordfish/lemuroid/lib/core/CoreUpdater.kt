// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): fetches the emulator
// cores the app runs.
package com.swordfish.lemuroid.lib.core

import com.swordfish.lemuroid.lib.library.CoreID

interface CoreUpdater {
    suspend fun downloadCores(coreIDs: List<CoreID>)
}
