// Stand-in for LibretroDroid (an emulator core and renderer, not rebuilt here): what a game view is
// started with.
package com.swordfish.libretrodroid

import android.content.Context

/**
 * [coreFilePath] is the core's library, [gameFilePath] the ROM file; [variables] the core options;
 * [saveRAMState] the save RAM to start with, if any; [hdMode] and [shader] how frames are drawn (the
 * settings' HD mode and display filter, kept as given: nothing is drawn here).
 */
class GLRetroViewData(context: Context) {
    var coreFilePath: String? = null
    var gameFilePath: String? = null
    var systemDirectory: String = context.filesDir.absolutePath
    var savesDirectory: String = context.filesDir.absolutePath
    var variables: Array<Variable> = arrayOf()
    var saveRAMState: ByteArray? = null
    var hdMode: Boolean = false
    var shader: String? = null
}
