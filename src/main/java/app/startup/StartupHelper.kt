package app.startup

import android.app.Application
import androidx.multidex.MultiDex

object StartupHelper {
    /**
     * Runs while the application attaches, before its classes are used: installs the secondary dex
     * files on devices below API 21; later devices load them natively and this returns at once.
     */
    fun attach(app: Application) {
        MultiDex.install(app)
    }
}
