package helpers

import android.content.Context

/**
 * Keeps the application context once init has run.
 */
class AppContextHolder {
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    companion object {
        var appContext: Context? = null
            private set
    }
}
