package app.main

import android.app.Activity

/**
 * The screen games are launched from: its activity, and whether it is busy scanning the library
 * (no game starts meanwhile).
 */
interface MainContract {
    val activity: Activity

    fun isScanning(): Boolean
}
