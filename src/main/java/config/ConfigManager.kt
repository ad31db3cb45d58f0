package config

import app.base.BaseApplication

/**
 * The store configuration JSON the application holds.
 */
object ConfigManager {
    /**
     * The application instance that holds the store configuration.
     */
    fun getInstance(): BaseApplication = BaseApplication.getInstance()
}

/**
 * The in-app purchase items JSON, as getIapJson returns it.
 */
fun BaseApplication.getIapItemsJson(): String = getIapJson()
